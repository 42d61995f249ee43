/*
 * Static helpers called by the intercepted Finagle classes. At server build, instrumentService
 * registers a generated Thrift service's byte-array apply, its implementation's methods and its
 * interface for tracing. Per request, readTingyunId decodes the raw message with the service's own
 * protocol factory, names the action and passes embedded metadata on. markClientSide sets the
 * current action's ThriftSide attribute to client, and reportExternalCall reports only when it
 * reads that value. runInFuturePool carries the action's token into pool tasks.
 */
package com.zenbevex.agent.plugin.finagle6220;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.tingyun.agent.proxy.Action;
import com.tingyun.agent.proxy.ActionNamePriority;
import com.tingyun.agent.proxy.AgentProxy;
import com.tingyun.agent.proxy.Token;
import com.tingyun.agent.proxy.external.ExternalParametersFactory;
import com.twitter.finagle.Service;
import com.twitter.util.ExecutorServiceFuturePool;
import com.twitter.util.Future;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolFactory;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.transport.TMemoryInputTransport;
import org.apache.thrift.transport.TTransport;

import scala.Function0;

public class FinagleAgent {

    // A stub protocol factory to signify `protocolFactory` field is not present
    private static final TProtocolFactory nullProtocolFactory = new TProtocolFactory() {
        @Override
        public TProtocol getProtocol(TTransport trans) {
            return null;
        }
    };

    public static final Cache<Object, Boolean> expiringFlagCache = CacheBuilder.newBuilder()
            .expireAfterAccess(1, TimeUnit.DAYS)
            .build();

    /**
     * Caches the `protocolFactory` field read from each finagle service, or
     * `nullProtocolFactory` when it cannot be read.
     */
    private static final LoadingCache<Service, TProtocolFactory> protocolFactoryCache
            = CacheBuilder.newBuilder()
            .expireAfterAccess(2, TimeUnit.HOURS)
            .build(new CacheLoader<Service, TProtocolFactory>() {
                // Reads the protocolFactory field declared directly on the service's own class,
                // even if it is private. A field inherited from a superclass is not found by
                // getDeclaredField, and any reflection failure, including a missing field, yields
                // the sentinel instead of throwing.
                public TProtocolFactory loadProtocolFactory(Service service) throws Exception {
                    try {
                        Field declaredField = service.getClass().getDeclaredField("protocolFactory");
                        declaredField.setAccessible(true);
                        return (TProtocolFactory) declaredField.get(service);
                    } catch (Exception e) {
                        return nullProtocolFactory;
                    }
                }

                @Override
                public TProtocolFactory load(Service key) throws Exception {
                    return loadProtocolFactory(key);
                }

            });

    /**
     * Registers tracing in three steps: the apply(byte[]) method, the declared methods of the
     * concrete object held in the iface field, and the interface named after the outer class. The
     * first two steps each catch and log their own failure, so one failing does not skip the next.
     */
    public static void instrumentService(Service service) {
      Class<?> serviceClass = service.getClass();
      String serviceName = serviceClass.getName();
      // Only look for the underlying service
      if (!serviceName.endsWith("$Service"))
        return;
      try {
        Method declaredMethod = serviceClass.getDeclaredMethod("apply", byte[].class);
        AgentProxy.instrumentation.instrument(declaredMethod, "Finagle");
      } catch (Exception e) {
        AgentProxy.getAgent().getLogger().debug("intrusmentation service method apply failed : " + e.getMessage());
      }

      //instrument $Iface
      Method[] methods = null;
      Class<?> ifaceClass = null;
      try {
        Field field = serviceClass.getDeclaredField("iface");
        field.setAccessible(true);
        ifaceClass = field.get(service).getClass();
        if(!isProxyClass(ifaceClass))
            methods = ifaceClass.getDeclaredMethods();
      } catch (Exception e) {
          AgentProxy.getAgent().getLogger().debug("Reflection class {} failed :{}",ifaceClass,e.getMessage());
      }
      if (methods != null) {
        for (Method method : methods) {
            AgentProxy.getAgent().getLogger().debug("intrusmentation finagle method {}.{}",ifaceClass,method.getName());
          AgentProxy.instrumentation.instrument(method, "Finagle");
        }
      }

      // instrument $Iface interface

      String outerClassName = serviceName.replace("$Service", "");
      String iface_name = outerClassName + "$Iface";
      AgentProxy.getAgent().getLogger().debug("intrusmentation finagle interface {}", iface_name);
      AgentProxy.instrumentation.instrumentInterface(iface_name, "Finagle");
    }

    /**
     * Whether the class is a JDK dynamic proxy.
     */
    private static boolean isProxyClass(Class<?> clazz){
        // Tests only the class-name prefix, so a proxy class generated into any other package is
        // treated as an ordinary class.
        if(clazz.getName().startsWith("com.sun.proxy")){
            return true;
        }
        return false;
    }

    
    /**
     * The client argument is not read. The mark goes on whichever action is current, and
     * reportExternalCall checks for it later.
     */
    public static void markClientSide(Object client) {
      Map<String, Object> attribute = AgentProxy.getAgent().getAction().getAgentAttributes();
      attribute.put("ThriftSide", "client");
    }

    @SuppressWarnings("unchecked")
    public static <T> Future<T> runInFuturePool(Object futurePool, Function0<T> f) {

      ExecutorServiceFuturePool pool = (ExecutorServiceFuturePool) futurePool;
      Action action = AgentProxy.getAgent().getAction();
      Token token = action.getToken();

      if (token == null)
        return pool.apply(f);

      return pool.apply(new TokenLinkedFunction<T>(f, token));
    }

    /**
     * Only byte[] requests are decoded; any other request returns with no effect. Example: a call
     * to getUser sets the action name FinagleThriftServer with getUser. String fields are then
     * scanned for one shaped like {...} that contains the marker text checked below, and that
     * string goes to processRequestMetadata.
     */
    public static void readTingyunId(Service service, Object request) {

      if (request instanceof byte[]) {

        TProtocolFactory protocolFactory;
        try {
          protocolFactory = protocolFactoryCache.get(service);
          if (protocolFactory == nullProtocolFactory) {
            return;
          }
        } catch (Exception e) {
          AgentProxy.getAgent().getLogger().debug(e, "finagle get protocolFactory failed");
          return;
        }
        TTransport inputTrans = new TMemoryInputTransport((byte[]) request);
        TProtocol protocolIn = protocolFactory.getProtocol(inputTrans);
        try {
          TMessage msg = protocolIn.readMessageBegin();

          AgentProxy.getAgent().getAction().setActionName(ActionNamePriority.FRAMEWORK_HIGH, true, "FinagleThriftServer", new String[]{msg != null ? msg.name : "UnKonwName"});
          TField field;
          // Fields of the argument struct are read in order. The loop exits only by returning on a
          // matching string or when a read throws, which the catch turns into a debug log.
          while (true) {
            field = protocolIn.readFieldBegin();
            if (field.type == TType.STOP) {
              protocolIn.readFieldEnd();
              continue;
            }
            if (field.type == TType.STRING) {
              String value = protocolIn.readString();

              if (value.startsWith("{") && value.endsWith("}") && value.contains("TingyunID")) {
                AgentProxy.getAgent().getLogger().debug("-------------------tingyunId--------------{}", value);
                AgentProxy.getAgent().getAction().getTransactionState().processRequestMetadata(value);
                protocolIn.readMessageEnd();
                return;
              }
            } else {
              TProtocolUtil.skip(protocolIn, field.type);
            }
            protocolIn.readFieldEnd();
          }
        } catch (Exception e) {
            AgentProxy.getAgent().getLogger().debug("finagle read tingyunid failed : " + e.getMessage());
          return;
        }
      }
    }

    public static void reportExternalCall(SocketAddress socketAddress) {

      if (socketAddress instanceof InetSocketAddress) {
        InetSocketAddress inetSocketAddress = (InetSocketAddress) socketAddress;
        int port = inetSocketAddress.getPort();
        String host = inetSocketAddress.getHostString();
        Action action = AgentProxy.getAgent().getAction(false);
        if(action!=null && action.isStarted()){
            Map<String, Object> attribute = action.getAgentAttributes();
            if ("client".equals(attribute.get("ThriftSide"))) {
              final String thriftMethod = (String) action.getAgentAttributes().get("ThriftCallMethod");
              if (thriftMethod == null)
                return;
              // The name is set at FRAMEWORK_LOW priority, below the FRAMEWORK_HIGH that
              // readTingyunId uses.
              action.setActionName(ActionNamePriority.FRAMEWORK_LOW, true, "FinagleThriftClient", new String[]{thriftMethod});
              String uri = "thrift://" + host + ":" + port + "/" + thriftMethod;
              AgentProxy.getAgent().getTracedMethod().reportAsExternal(ExternalParametersFactory.createForGenericExternal("Thrift", uri, null));
              AgentProxy.getAgent().getTracedMethod().setParameters("external", true);
              if (attribute.containsKey("externalId")) {
                // The value is removed rather than read, so a stored externalId is attached to
                // only one reported external call.
                Object externalId = attribute.remove("externalId");
                AgentProxy.getAgent().getTracedMethod().setParameters("externalId", externalId);
              }
            }
        }
      }
    }
    
    public static void markWebAction(Object service) {
      AgentProxy.getAgent().getAction().convertToWebAction();
    }


}
