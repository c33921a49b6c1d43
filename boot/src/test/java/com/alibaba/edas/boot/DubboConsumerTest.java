/*
 * Starts the Spring Boot application from DubboConsumer, then checks that the context is running
 * and holds a bean named dubboConsumer, closing the context whether or not the checks pass.
 */
package com.alibaba.edas.boot;

import org.junit.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

import static org.junit.Assert.assertTrue;

public class DubboConsumerTest {
    @Test
    public void contextStarts() {
        ConfigurableApplicationContext context = SpringApplication.run(DubboConsumer.class);
        try {
            assertTrue(context.isRunning());
            assertTrue(context.containsBean("dubboConsumer"));
        } finally {
            context.close();
        }
    }
}
