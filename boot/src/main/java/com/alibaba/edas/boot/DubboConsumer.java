package com.alibaba.edas.boot;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 消费端应用启动主类。
 * <p>
 * Dubbo Consumer App Main Class.
 */
@SpringBootApplication
public class DubboConsumer {
    public static void main(String[] args) {
        // Component scanning starts at this class's package, so beans must sit under it.
        SpringApplication.run(DubboConsumer.class, args);
    }
}
