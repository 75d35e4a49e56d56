/*
 * Invocation handler behind the balance service proxies. For each call it resolves a Dubbo
 * reference for the interface, gets the remote bean from it and invokes the method on that bean by
 * reflection. References are built once per interface, or once per interface and appId, from a
 * copy of the config that DubboBeanManager holds. They are kept in a static map shared by all
 * handlers. Around the call it opens a trace span and puts the codec type into ThreadTruck, and
 * errors from getting the bean or from the call come out as KDException naming the interface and
 * appId.
 */
package kd.bos.bal.servicehelper;

import com.alibaba.dubbo.config.MethodConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.remoting.RemotingException;
import com.alibaba.dubbo.rpc.RpcException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.DubboErrorCode;
import kd.bos.exception.KDException;
import kd.bos.framework.gray.GrayStrategy;
import kd.bos.mservice.rpc.dubbo.DubboBeanManager;
import kd.bos.mservice.rpc.dubbo.DubboServiceLookup;
import kd.bos.mservice.rpc.dubbo.config.KDReferenceConfig;
import kd.bos.mservice.sdk.thread.InnerThreadTruck;
import kd.bos.thread.ThreadTruck;
import kd.bos.trace.tracer.MemSpanTrace;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.PropertiesUtil;
import kd.bos.util.StringUtils;

class BalHandle implements InvocationHandler {
    private String interfaze;
    private String appId;

    /**
     * Fixed at javaobj for every handler, and put into ThreadTruck only for the length of one
     * call.
     */
    private String dataCodecType = "javaobj";

    public BalHandle(String interfaze, String appId) {
        this.interfaze = interfaze;
        this.appId = appId;
    }

    /**
        * Hold from interface (and appId) -> dubbo reference config.
    */
    private static ConcurrentHashMap<String, ReferenceConfig> referenceConfigMap = new ConcurrentHashMap<>();
    private static final String CLUSTERINSTANCEID = "clusterInstanceId";

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        ReferenceConfig config;
        if (appId == null) {
            // Without an appId the cache key is the bare interface name, so all such handlers for
            // one interface share a single reference.
            config = referenceConfigMap.computeIfAbsent(interfaze, k -> {

                ReferenceConfig cacheConfig = DubboBeanManager.getReferenceConfig(interfaze);
                // Only the copy is changed below, so the config held by DubboBeanManager keeps its
                // own scope, protocol and group.
                cacheConfig = copyReferenceConfig(cacheConfig);
                //"local", "remote", "all"
                cacheConfig.setScope("remote");
                return cacheConfig;
            });
        } else {
            config = referenceConfigMap.computeIfAbsent(interfaze + ":" + appId, k -> {

                ReferenceConfig cacheConfig = DubboBeanManager.getReferenceConfig(interfaze);
                cacheConfig = copyReferenceConfig(cacheConfig);
                cacheConfig.setProtocol("dubbo");
                // group is the cluster instance id followed by the appId
                String group = System.getProperty(CLUSTERINSTANCEID, "") + appId;
                cacheConfig.setGroup(group);
                String appGroup = GrayStrategy.getAppGroup(appId);
                cacheConfig.setAppgroup(appGroup);
                cacheConfig.setScope("remote");
                return cacheConfig;
            });
        }

        Object bean = null;
        Throwable error = null;
        if (config != null) {
            try {
                bean = config.get();
            } catch (Exception | Error t) {//catch Error to throw the error message
                error = t;
            }
        }
        // When there is no bean, a KDException from the lookup is rethrown unchanged and any other
        // error is wrapped. A null bean with no error is reported as having no consumer
        // configured.
        if (bean == null) {
            String partReason = (appId != null ? " by appId " + appId : "no appId");
            if (error != null) {
                if (error instanceof KDException) {
                    throw (KDException) error;
                }
                throw new KDException(error, DubboServiceLookup.getErrorCode(),
                    "BalServiceHelper Can't lookup mservice:" + interfaze + partReason);
            }
            throw new KDException(error, DubboServiceLookup.getErrorCode(),
                "BalServiceHelper Can't lookup mservice:" + interfaze + partReason + ", no consumer configured.");
        }

        // The span name is the declaring class, with the method name and toArrayString's rendering
        // of the arguments as its operation, e.g. "invoke[x , 5 ]".
        try (MemSpanTrace span =
            MemSpanTrace.create(method.getDeclaringClass().getName(), method.getName() + toArrayString(args))) {
            if (appId != null) {
                span.addTag("appid", appId);
            }
            try {
                // The codec key is removed in finally so the thread does not carry it into later,
                // unrelated calls.
                ThreadTruck.put("DATACODEC_TYPE_KEY", dataCodecType);
                return method.invoke(bean, args);
            } finally {
                ThreadTruck.remove("DATACODEC_TYPE_KEY");
            }
        } catch (Throwable t) {
            if (t instanceof InvocationTargetException) {
                t = ((InvocationTargetException) t).getTargetException();
                if (t instanceof RpcException) {
                    String errorMsg = getDubboErrorMessage(appId, method, args, t);
                    if (t.getCause() != null && t instanceof RpcException && t.getCause() instanceof RemotingException) {
                        t = t.getCause();
                    }

                    if (t instanceof KDException) {
                        throw (KDException) t;
                    }
                    String msg = StringUtils.isNotEmpty(errorMsg) ? errorMsg :
                        "Exception in invoke " + interfaze + "(appId=" + getShowAppIdInException(appId) + "), error is: " + t.getMessage();
                    throw new KDException(t, DubboServiceLookup.getErrorCode(), msg);
                }
            }
            if (t instanceof KDException) {
                throw t;
            } else {
                throw new KDException(t, DubboServiceLookup.getErrorCode(),
                    "Exception in invoke " + interfaze + "(appId=" + getShowAppIdInException(appId) + "), error is: " + t.getMessage());
            }
        }
    }

    /**
     * Builds a fresh KDReferenceConfig that carries the application, consumer, registries,
     * interface, timeout, url and scope of the given config. Retries and method configs are set
     * only when present, so otherwise the copy keeps its own defaults.
     */
    private ReferenceConfig copyReferenceConfig(ReferenceConfig config) {
        ReferenceConfig copy = new KDReferenceConfig();
        copy.setApplication(config.getApplication());
        copy.setConsumer(config.getConsumer());
        copy.setRegistries(config.getRegistries());
        copy.setInterface(config.getInterface());
        copy.setTimeout(config.getTimeout());
        copy.setUrl(config.getUrl());
        copy.setScope(config.getScope());
        Integer retries = config.getRetries();
        if (retries != null) {
            copy.setRetries(retries);
        }
        List<MethodConfig> methodConfigList = config.getMethods();
        if (methodConfigList != null) {
            copy.setMethods(methodConfigList);
        }
        return copy;
    }

    private String getDubboErrorMessage(String appId, Method method, Object[] args, Throwable e) {
        String logId = TraceIdUtil.idToHex(TraceIdUtil.createId());
        String fullApiName = getApiName(method.getDeclaringClass().getName() + "." + method.getName(), args, appId);
        String appIdName = PropertiesUtil.getAppIdName(appId);
        String appgroup = GrayStrategy.getAppGroup(appId);
        if ("defaultGroup".equals(appgroup)) {
            appgroup = "";
        } else {
            appgroup = appgroup + ".";
        }

        // For example, a display name "Foo", app group "g1" and appId "bal" give "Foo(g1.bal)",
        // and the default group gives "Foo(bal)". A null appId leaves only the name, or an empty
        // string.
        appIdName = (appIdName == null ? "" : appIdName) + (appId == null ? "" : "(" + appgroup + appId + ")");

        int errorCode = ((RpcException) e).getCode();
        return DubboErrorCode.getMsgByCode(errorCode, fullApiName, appIdName, logId, e);
    }

    private String getApiName(String classMethodName, Object[] args, String appId) {
        // Only DispatchService.invoke calls with more than two arguments are renamed, to the
        // service and method names in args[1] and args[2], e.g. "BalUpdateService:update".
        if ("kd.bos.service.DispatchService.invoke".equals(classMethodName) && args.length > 2) {
            StringBuilder apiNameBuild = new StringBuilder();
            String serviceName = String.valueOf(args[1]);
            String methodName = String.valueOf(args[2]);
            // batch calls carry the actual url method name in the thread truck
            if ("batchInvokeAction".equals(methodName)) {
                String urlMethodName = (String) InnerThreadTruck.get("batchInvokeAction");
                if (StringUtils.isNotEmpty(urlMethodName)) {
                    methodName = "(" + urlMethodName.replace(appId + ".", "") + ")";
                }
            }
            apiNameBuild.append(serviceName).append(":").append(methodName);
            return apiNameBuild.toString();
        }
        return classMethodName;
    }

    private String getShowAppIdInException(String appId) {
        if (appId == null) {
            return "";
        }
        // The "custom" appId is shown together with the app id stored in ThreadTruck under
        // customForLastestAppid.
        if ("custom".equals(appId)) {
            return "custom[" + ThreadTruck.get("customForLastestAppid") + "]";
        }
        return appId;
    }

    /**
     * Joins the non-null arguments with " , ", rendering arrays through Arrays.toString, then cuts
     * the last two characters and closes the bracket. For example, ("x", null, 5) gives "[x , 5
     * ]". Output over 3000 characters is cut to 3000 and followed by seven dots.
     */
    private String toArrayString(Object[] args) {
        try {
            StringBuilder sb = new StringBuilder("[");
            for (Object o : args) {
                if (o != null) {
                    if (o instanceof Object[]) {
                        sb.append(Arrays.toString((Object[]) o));
                    } else {
                        sb.append(o);
                    }
                    sb.append(" , ");
                }
            }
            // If no argument was appended, the builder holds only "[" and this cut fails. The
            // catch below then returns Arrays.toString(args), as it also does for a null argument
            // array.
            sb.setLength(sb.length() - 2);
            sb.append("]");
            if (sb.length() > 3000) {
                sb.setLength(3000);
                sb.append(".......");
            }
            return sb.toString();
        } catch (Exception | Error e) {
            return Arrays.toString(args);
        }
    }
}
