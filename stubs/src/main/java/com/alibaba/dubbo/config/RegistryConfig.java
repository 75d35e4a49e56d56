// Stand-in of the platform: only what the balance module calls.
package com.alibaba.dubbo.config;

/**
 * One registry a remote reference is looked up in.
 */
public class RegistryConfig {
}
