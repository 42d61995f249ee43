/*
 * Checks the Finagle 6.22 Thrift plug-in. A hand-written service shaped like generated Finagle
 * Thrift code is served over length-framed Netty 3 sockets. A raw client socket sends a
 * binary-protocol call whose second string field carries caller metadata. The served request is
 * expected to end as a web action named after the server, keeping that metadata and answering with
 * response metadata built from the action's id. Further tests call the FinagleAgent helpers
 * directly: services of another shape are left alone, client calls are reported as external Thrift
 * calls, the action follows work onto a future pool, and the server port and version are recorded.
 */
package com.zenbevex.agent.plugin.finagle6220;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.tingyun.agent.proxy.Action;
import com.tingyun.agent.proxy.ActionNamePriority;
import com.tingyun.agent.proxy.Agent;
import com.tingyun.agent.proxy.AgentProxy;
import com.tingyun.agent.proxy.TracedMethod;
import com.twitter.finagle.AbstractCodec;
import com.twitter.finagle.builder.Server;
import com.twitter.finagle.builder.ServerBuilder;
import com.twitter.util.Await;
import com.twitter.util.ExecutorServiceFuturePool;
import com.twitter.util.Future;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.concurrent.Executors;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolFactory;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.transport.TMemoryBuffer;
import org.apache.thrift.transport.TMemoryInputTransport;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.frame.LengthFieldBasedFrameDecoder;
import org.jboss.netty.handler.codec.frame.LengthFieldPrepender;
import org.jboss.netty.handler.codec.oneone.OneToOneDecoder;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;
import org.junit.Test;

import scala.runtime.AbstractFunction0;

/** Runs under the stand-in agent with this part as its plug-in. */
public class FinagleThriftTest {
    /**
     * The caller metadata, sent as the call's second field; the server test expects it back
     * verbatim as the action's callerMetadata.
     */
    static final String META = "{\"TingyunID\":\"caller-1\"}";

    /** Shaped as the Thrift compiler's Finagle generator shapes a service. */
    public static class Hello {
        /**
         * The one method served calls reach; Greeter supplies it.
         */
        public interface Iface {
            String hello(String name);
        }

        /**
         * Decodes a call by hand. It reads the message header and only the first field as the
         * name, leaving later fields such as the metadata unread. It then encodes a REPLY with the
         * same method name and sequence id, whose field 0 holds the greeting.
         */
        public static class Service extends com.twitter.finagle.Service<byte[], byte[]> {
            private final Iface iface;
            private final TProtocolFactory protocolFactory;

            public Service(Iface iface, TProtocolFactory protocolFactory) {
                this.iface = iface;
                this.protocolFactory = protocolFactory;
            }

            @Override
            public Future<byte[]> apply(byte[] request) {
                try {
                    TProtocol in = protocolFactory.getProtocol(new TMemoryInputTransport(request));
                    TMessage call = in.readMessageBegin();
                    in.readFieldBegin();
                    String name = in.readString();
                    TMemoryBuffer reply = new TMemoryBuffer(64);
                    TProtocol out = protocolFactory.getProtocol(reply);
                    out.writeMessageBegin(new TMessage(call.name, TMessageType.REPLY, call.seqid));
                    out.writeFieldBegin(new TField("success", TType.STRING, (short) 0));
                    out.writeString(iface.hello(name));
                    out.writeFieldStop();
                    // getArray returns the whole backing array, which can be longer than what was
                    // written, so it is cut to length().
                    return Future.value(Arrays.copyOf(reply.getArray(), reply.length()));
                } catch (TException e) {
                    // A malformed request becomes a failed Future instead of a thrown exception,
                    // which is how a Finagle Service answers with an error.
                    return Future.exception(e);
                }
            }
        }
    }

    public static class Greeter implements Hello.Iface {
        public String hello(String name) {
            return "Hello, " + name;
        }
    }

    /** Length-framed byte arrays over Netty 3. */
    static class Framed extends AbstractCodec<byte[], byte[]> {
        public ChannelPipelineFactory pipelineFactory() {
            // Each frame has a 4-byte length prefix. The decoder reads the length at offset 0,
            // strips those 4 bytes and rejects frames over 1 MiB (1 << 20), and the prepender adds
            // the prefix on the way out. The one-to-one decoder and encoder convert ChannelBuffers
            // to byte[] and back, matching the client's writeInt plus bytes.
            return () -> Channels.pipeline(new LengthFieldBasedFrameDecoder(1 << 20, 0, 4, 0, 4), new LengthFieldPrepender(4),
                    new OneToOneDecoder() {
                        protected Object decode(ChannelHandlerContext context, Channel channel, Object frame) {
                            // Copies the readable bytes out of the frame, so the service receives
                            // a plain array.
                            byte[] bytes = new byte[((ChannelBuffer) frame).readableBytes()];
                            ((ChannelBuffer) frame).readBytes(bytes);
                            return bytes;
                        }
                    }, new OneToOneEncoder() {
                        protected Object encode(ChannelHandlerContext context, Channel channel, Object bytes) {
                            return ChannelBuffers.wrappedBuffer((byte[]) bytes);
                        }
                    });
        }
    }

    /**
     * Encodes a CALL to hello with sequence id 1. Field 1 is the name and field 2 is META, which
     * the service's reader never reaches but the plug-in is expected to pick up.
     */
    static byte[] call(String name) throws TException {
        TMemoryBuffer call = new TMemoryBuffer(64);
        TProtocol out = new TBinaryProtocol(call);
        out.writeMessageBegin(new TMessage("hello", TMessageType.CALL, 1));
        out.writeFieldBegin(new TField("name", TType.STRING, (short) 1));
        out.writeString(name);
        out.writeFieldBegin(new TField("meta", TType.STRING, (short) 2));
        out.writeString(META);
        out.writeFieldStop();
        return Arrays.copyOf(call.getArray(), call.length());
    }

    @Test
    public void servedRequestRunsInANamedWebAction() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The server is named hello, and that name is expected to appear in the action name
        // FinagleThriftServer/hello.
        Server server = ServerBuilder.safeBuild(new Hello.Service(new Greeter(), new TBinaryProtocol.Factory()),
                ServerBuilder.get().codec(new Framed()).bindTo(new InetSocketAddress("127.0.0.1", port)).name("hello"));
        try (Socket socket = new Socket("127.0.0.1", port)) {
            byte[] request = call("World");
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            // Writes the same 4-byte length prefix the Framed decoder strips, then reads the reply
            // framed the same way.
            out.writeInt(request.length);
            out.write(request);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] reply = new byte[in.readInt()];
            in.readFully(reply);
            TProtocol protocol = new TBinaryProtocol(new TMemoryInputTransport(reply));
            protocol.readMessageBegin();
            // Steps past the reply's field header so the success string can be read directly.
            protocol.readFieldBegin();
            assertEquals("Hello, World", protocol.readString());
        } finally {
            server.close();
        }
        // The instrumentation is expected to have been asked about the service's apply, the
        // implementation's hello and the Iface interface, each named by this class's binary name
        // plus the suffix.
        String asked = AgentProxy.instrumentation.asked.toString();
        for (String each : new String[]{"$Hello$Service.apply(byte[])", "$Greeter.hello(java.lang.String)", "$Hello$Iface"}) {
            assertTrue(asked, asked.contains(getClass().getName() + each));
        }
        // The action may end on a Finagle thread after the reply is sent, so this polls up to 500
        // times 10 ms, about 5 seconds, before reading the first ended action.
        for (int wait = 0; Agent.ENDED.isEmpty() && wait < 500; wait++) {
            Thread.sleep(10);
        }
        Action action = Agent.ENDED.get(0);
        // Expects a web action named from the server name, the ThriftSide attribute set to server,
        // and the metadata string from the request's second field.
        assertEquals("web FinagleThriftServer/hello {ThriftSide=server} " + META,
                action.type + " " + action.name + " " + action.getAgentAttributes() + " " + action.callerMetadata);
        // The response metadata is expected to hold this action's own id.
        assertEquals("{\"id\":\"" + action.id + "\"}", action.responseMetadata);
    }

    /**
     * Same request and reply types as Hello.Service, but no Iface or protocol factory, so it lacks
     * the generated shape; the test expects the helpers to ignore it.
     */
    static class Plain extends com.twitter.finagle.Service<byte[], byte[]> {
        public Future<byte[]> apply(byte[] request) {
            return Future.value(request);
        }
    }

    @Test
    public void servicesThatDoNotFitAreLeftAlone() throws Exception {
        // Opens an action so there is a current action whose name can be checked to stay null.
        Object traced = Agent.enter("rules", "", false, false);
        // Two mismatches: a well-formed request to a service of the wrong shape, and the right
        // service with a request that is not a byte array. Neither is expected to name the action.
        FinagleAgent.readTingyunId(new Plain(), call("World"));
        FinagleAgent.readTingyunId(new Hello.Service(new Greeter(), new TBinaryProtocol.Factory()), "not bytes");
        assertNull(AgentProxy.getAgent().getAction().name);
        // Counting instrumentation requests before and after shows that instrumentService asks for
        // nothing for a service of the wrong shape.
        int asked = AgentProxy.instrumentation.asked.size();
        FinagleAgent.instrumentService(new Plain());
        assertEquals(asked, AgentProxy.instrumentation.asked.size());
        Agent.exit(traced);
    }

    @Test
    public void helpersReportClientCallsAndCarryTheAction() throws Exception {
        Object first = Agent.enter("client", "", false, false);
        final Action action = AgentProxy.getAgent().getAction();
        // markClientSide is given null here. The method name and external id that the report is
        // expected to use are then put into the attributes by hand.
        FinagleAgent.markClientSide(null);
        action.getAgentAttributes().put("ThriftCallMethod", "lookup");
        action.getAgentAttributes().put("externalId", "ext-1");
        FinagleAgent.reportExternalCall(new InetSocketAddress("127.0.0.1", 9090));
        TracedMethod reported = AgentProxy.getAgent().getTracedMethod();
        assertEquals("FinagleThriftClient/lookup", action.name);
        // A server's name stands over the client's.
        action.setActionName(ActionNamePriority.FRAMEWORK_HIGH, true, "FinagleThriftServer", new String[]{"hello"});
        // A second report from a fresh nested traced method. Its parameters are expected to lack
        // the externalId this time, and the FRAMEWORK_HIGH server name is expected to stay.
        Object second = Agent.enter("again", "", false, false);
        FinagleAgent.reportExternalCall(new InetSocketAddress("127.0.0.1", 9090));
        TracedMethod again = AgentProxy.getAgent().getTracedMethod();
        Agent.exit(second);
        assertEquals("Thrift thrift://127.0.0.1:9090/lookup {external=true, externalId=ext-1}", reported.external + " " + reported.parameters);
        assertEquals("{external=true}", again.parameters.toString());
        assertEquals("FinagleThriftServer/hello", action.name);
        // Turns the action into a web action, which the next assertion checks through its type.
        FinagleAgent.markWebAction(null);
        assertEquals("web", action.type);

        final Thread caller = Thread.currentThread();
        // Asserting a different thread proves the action returned here reached the pool thread
        // through the agent, not by running inline.
        AbstractFunction0<Action> current = new AbstractFunction0<Action>() {
            public Action apply() {
                assertNotEquals(caller, Thread.currentThread());
                return AgentProxy.getAgent().getAction();
            }
        };
        // A single-thread executor, so both later pool.apply calls run on the same worker thread.
        ExecutorServiceFuturePool pool = new ExecutorServiceFuturePool(Executors.newSingleThreadExecutor());
        // runInFuturePool is expected to carry the current action onto the pool thread.
        assertSame(action, Await.result(FinagleAgent.runInFuturePool(pool, current)));
        // getToken holds the action once. The wrapped function is expected to link the action on
        // its first run only, so a second run on the same worker sees no action and returns null.
        TokenLinkedFunction<Action> once = new TokenLinkedFunction<Action>(current, action.getToken());
        assertSame(action, Await.result(pool.apply(once)));
        assertNull(Await.result(pool.apply(once)));
        Agent.exit(first);

        // Port 8080 is recorded from an InetSocketAddress. The anonymous SocketAddress that
        // follows has no port and is expected to leave 8080 in place.
        FinagleServerInfo.recordServerPort(new InetSocketAddress(8080));
        FinagleServerInfo.recordServerPort(new SocketAddress() { });
        // The version string is expected to show up as server info Finagle 6.22.0.
        FinagleServerInfo.recordServerInfo("6.22.0");
        assertEquals("8080 Finagle 6.22.0", AgentProxy.privateApi.appServerPort + " " + AgentProxy.privateApi.serverInfo);
    }
}
