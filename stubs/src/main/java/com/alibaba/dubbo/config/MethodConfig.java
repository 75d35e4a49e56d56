// Stand-in of the platform: only what the balance module calls.
package com.alibaba.dubbo.config;

/**
 * Settings of one method of a remote reference.
 */
public class MethodConfig {
}
