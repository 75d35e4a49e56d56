// Stand-in of the platform: only what the balance module calls.
package com.alibaba.dubbo.config;

/**
 * Application settings a remote reference carries.
 */
public class ApplicationConfig {
}
