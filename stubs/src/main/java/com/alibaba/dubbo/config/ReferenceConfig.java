// Stand-in of the platform: only what the balance module calls.
package com.alibaba.dubbo.config;

import java.util.List;

/**
 * Settings of a reference to a remote service; {@link #get()} gives the proxy of the service.
 */
public class ReferenceConfig<T> {
    private ApplicationConfig application;
    private ConsumerConfig consumer;
    private List<RegistryConfig> registries;
    private String interfaceName;
    private Integer timeout;
    private String url;
    private String scope;
    private Integer retries;
    private List<MethodConfig> methods;
    private String protocol;
    private String group;
    private String appgroup;

    public ApplicationConfig getApplication() {
        return application;
    }

    public void setApplication(ApplicationConfig application) {
        this.application = application;
    }

    public ConsumerConfig getConsumer() {
        return consumer;
    }

    public void setConsumer(ConsumerConfig consumer) {
        this.consumer = consumer;
    }

    public List<RegistryConfig> getRegistries() {
        return registries;
    }

    public void setRegistries(List<RegistryConfig> registries) {
        this.registries = registries;
    }

    public String getInterface() {
        return interfaceName;
    }

    public void setInterface(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    public Integer getTimeout() {
        return timeout;
    }

    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public Integer getRetries() {
        return retries;
    }

    public void setRetries(Integer retries) {
        this.retries = retries;
    }

    public List<MethodConfig> getMethods() {
        return methods;
    }

    public void setMethods(List<MethodConfig> methods) {
        this.methods = methods;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setAppgroup(String appgroup) {
        this.appgroup = appgroup;
    }

    /**
     * The proxy of the remote service this reference names.
     */
    @SuppressWarnings("unchecked")
    public T get() {
        // Every setting is ignored here. The call gives the in-process dispatch service, or throws
        // IllegalStateException for any other interface, unlike Dubbo, which builds a remote proxy
        // from the registries or url.
        return (T) LocalServices.lookup(interfaceName);
    }
}
