package com.alibaba.edas.boot;

/**
 * 定义RPC服务接口。
 * <p>
 * Define an RPC Service Interface.
 */
public interface IHelloService {

    /**
     * Signature changes must match the remote implementation, or RPC calls fail.
     */
    String sayHello(String name);
}
