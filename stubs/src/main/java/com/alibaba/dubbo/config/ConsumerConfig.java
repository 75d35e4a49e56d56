// Stand-in of the platform: only what the balance module calls.
package com.alibaba.dubbo.config;

/**
 * Consumer defaults a remote reference carries.
 */
public class ConsumerConfig {
}
