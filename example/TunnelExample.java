/*
 * Starts the tunnel with the config from the first argument, registers the tunnel "example" and
 * adds a connection to peer "peer" that forwards to the given host:port, printing its local client
 * address.
 */
import static com.briletor.tunnel.android.pgJniTunnel.*;

/** Usage: TunnelExample config host:port. Prints each call's result, 0 or an error code. */
public class TunnelExample {
    public static void main(String[] args) throws Exception {
        OutSelf self = new OutSelf();
        OutClientAddr addr = new OutClientAddr();
        System.out.println("Start: " + Start(args[0], "") + ", SelfGet: " + SelfGet(self) + ", self ID: " + self.sSelf);
        TunnelSet("example", "");
        System.out.println("ConnectAdd: " + ConnectAdd("peer", "example", 0, 10, args[1], "", addr)
            + ", client address: " + addr.sClientAddr + " (Enter stops)");
        // Blocks until a byte arrives on stdin; Stop then ends the session.
        System.in.read();
        Stop();
    }
}
