/*
 * A ModLauncher transformation service whose only work is calling EarlyNetworkGuard.install from
 * initialize; it registers no transformers and does nothing in onLoad.
 */
package com.example.nointernet.early;

import cpw.mods.modlauncher.api.IEnvironment;
import cpw.mods.modlauncher.api.ITransformationService;
import cpw.mods.modlauncher.api.ITransformer;
import cpw.mods.modlauncher.api.IncompatibleEnvironmentException;

import java.util.List;
import java.util.Set;

/**
 * 最早信号：在所有模组之前加载的 ModLauncher 转换服务。
 *
 * <p>ModLauncher 在发现并实例化 {@code ITransformationService} 时，会调用其
 * {@link #initialize(IEnvironment)}。本模组把 {@link #initialize(IEnvironment)}
 * 当作“模组加载阶段开始”的起点：在这里立刻安装网络拦截，就能赶在
 * 绝大多数模组的类被加载与执行之前完成。
 *
 * <p>本服务不对字节码做任何改写（{@link #transformers()} 返回空列表），
 * 仅作为“加载开始”的信号钩子。
 */
public final class NoInternetTransformationService implements ITransformationService {

    public static final String SERVICE_NAME = "nointernet_early";

    @Override
    public String name() {
        return SERVICE_NAME;
    }

    @Override
    public void initialize(IEnvironment environment) {
        // 最早信号：环境已就绪，立刻安装网络拦截
        try {
            // The install result is discarded, and any Throwable, including one from
            // ProxySelector.setDefault, is only printed to stderr so launching continues.
            EarlyNetworkGuard.install(environment);
        } catch (Throwable t) {
            // 任何失败都不得影响模组加载，仅打印提示
            System.err.println("[NoInternet/Early] 最早加载阶段安装网络拦截失败：" + t);
        }
    }

    @Override
    public void onLoad(IEnvironment environment, Set<String> otherServices) throws IncompatibleEnvironmentException {
        // 无需处理
    }

    @Override
    public List<? extends ITransformer<?>> transformers() {
        // 不对字节码进行任何改写
        return List.of();
    }
}
