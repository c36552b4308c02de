/*
 * Exercises the tunnel's static JNI API through JUnit, with each test running between a Start with
 * config "k=1" and user "alice" and a Stop, so all tests share one native session. The calls fill
 * Out* holder objects and return 0 or an error code. The tests check login state, configuration,
 * domain reset, byte forwarding over local sockets and push messages.
 */
package com.briletor.tunnel.android;

import static com.briletor.tunnel.android.pgJniTunnel.*;
import static org.junit.Assert.*;

import java.net.*;
import org.junit.*;

public class pgJniTunnelTest {
    /**
     * Reused status holder, so each StatusGet overwrites iStatus.
     */
    OutStatus st = new OutStatus();

    @Before public void start() { Start("k=1", "user=alice"); }
    @After public void stop() { Stop(); }

    @Test public void startLogInAndStop() {
        OutSelf self = new OutSelf();
        // A second Start while the session is running is rejected.
        assertEquals(PG_TUNNEL_ERROR_BADSTATUS, Start("user=bob", null));
        StatusGet(PG_TUNNEL_GET_STA_LOGIN, st);
        SelfGet(self);
        // Concatenating the status and the self ID lets one assertion check both, and the self ID
        // is the user name given to Start.
        assertEquals(PG_TUNNEL_STA_LOGIN_SUCCESS + "alice", st.iStatus + self.sSelf);
        Stop();
        StatusGet(PG_TUNNEL_GET_STA_LOGIN, st);
        assertEquals(PG_TUNNEL_STA_LOGIN_LOGOUTED, st.iStatus);
        assertEquals(PG_TUNNEL_ERROR_BADSTATUS, SelfGet(self));
        assertEquals(PG_TUNNEL_ERROR_BADPARAM, Start("", "user=alice"));
        // Without a user entry Start fails, and the login status then reports a bad user.
        assertEquals(PG_TUNNEL_ERROR_BADPARAM, Start("pass=x", null));
        StatusGet(PG_TUNNEL_GET_STA_LOGIN, st);
        assertEquals(PG_TUNNEL_STA_LOGIN_BADUSER, st.iStatus);
    }

    @Test public void configurationAndVersion() {
        OutVersion version = new OutVersion();
        OutSysInfo info = new OutSysInfo();
        VersionGet(version);
        assertNotNull(version.sVersion);
        assertEquals(PG_TUNNEL_ERROR_BADPARAM, SetCfgParam("m=2;n"));
        SetCfgParam("k=2");
        // Reading back "2" shows that SetCfgParam overrides the k=1 given to Start.
        SysInfo("k", info);
        assertEquals("2", info.SysInfo);
        // After the rejected "m=2;n", the key n does not exist.
        assertEquals(PG_TUNNEL_ERROR_NOEXIST, SysInfo("n", info));
    }

    @Test public void domainAndComment() {
        OutDomain domain = new OutDomain();
        OutComment comment = new OutComment();
        DomainSet("example.org");
        CommentSet("hello");
        DomainGet(domain);
        CommentGet(comment);
        assertEquals("example.orghello", domain.sDomain + comment.sComment);
        Stop();
        // Restarting clears the domain; the @After Stop still runs afterwards.
        start();
        DomainGet(domain);
        assertEquals("", domain.sDomain);
    }

    @Test(timeout = 9000) public void connectionCarriesBytes() throws Exception {
        // Port 0 lets the system choose a free port, and this server is the connection's
        // destination.
        ServerSocket server = new ServerSocket(0);
        String dest = "127.0.0.1:" + server.getLocalPort();
        OutClientAddr addr = new OutClientAddr(), again = new OutClientAddr(), query = new OutClientAddr();
        OutConnectInfo info = new OutConnectInfo(), local = new OutConnectInfo();
        OutPeerInfo peer = new OutPeerInfo();
        // ConnectAdd reports NOEXIST until TunnelSet registers "web".
        assertEquals(PG_TUNNEL_ERROR_NOEXIST, ConnectAdd("bob", "web", 1, 5, dest, "", addr));
        TunnelSet("web", "port=80");
        assertEquals(PG_TUNNEL_ERROR_BADPARAM, ConnectAdd("bob", "web", 1, 5, "localhost:80", "", addr));
        ConnectAdd("bob", "web", 1, 5, dest, "", addr);
        // Adding the same connection again succeeds, and the later assertion shows it returns the
        // same client address.
        ConnectAdd("bob", "web", 1, 5, dest, "", again);
        int port = Integer.parseInt(addr.sClientAddr.substring(10));
        try (Socket s = new Socket("127.0.0.1", port); Socket far = server.accept()) {
            s.getOutputStream().write(7);
            // Half-closing the local side must reach the far side as end of stream, which read
            // then returns as -1.
            s.shutdownOutput();
            far.getOutputStream().write(8);
            assertEquals(7, far.getInputStream().read());
            assertEquals(-1, far.getInputStream().read());
            assertEquals(8, s.getInputStream().read());
        }
        ConnectQuery("bob", 1, 5, dest, query);
        ConnectEnum(0, info);
        ConnectLocalQuery("bob", local);
        PeerInfoGet("bob", peer);
        String c = addr.sClientAddr;
        // Every lookup returns the same client address, the enumerated listen address is dest, and
        // the peer's remote tunnel parameter is "port=80".
        assertEquals(c + c + dest + c + c + "port=80",
            again.sClientAddr + query.sClientAddr + info.sListenAddr + info.sClientAddr + local.sClientAddr + peer.sTunnelRemote);
        ConnectDelete("bob", "web", 1, 5, dest, "");
        // After ConnectDelete the local connection no longer exists, and its port refuses
        // connections.
        assertEquals(PG_TUNNEL_ERROR_NOEXIST, ConnectLocalDelete("bob", dest));
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", port));
        server.close();
    }

    @Test public void messageComesBackAsPush() {
        OutData data = new OutData();
        assertEquals(PG_TUNNEL_ERROR_NOEXIST, PushGet(data, 0));
        assertEquals(PG_TUNNEL_ERROR_BADPARAM, UserExtend("", data, 5));
        data.sData = "hello";
        UserExtend("bob", data, 5);
        data.sData = "";
        // Clearing sData first shows that "hello" comes back from the push queue.
        PushGet(data, 0);
        assertEquals("hello", data.sData);
    }
}
