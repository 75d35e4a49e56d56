// Stand-in of the platform: only what the balance module calls.
package kd.bos.mservice.rpc.dubbo.config;

import com.alibaba.dubbo.config.ReferenceConfig;

/**
 * The platform's kind of remote reference settings.
 */
public class KDReferenceConfig<T> extends ReferenceConfig<T> {
}
