/*
 * Java binding to a native tunnel library that is loaded by name when the class is first
 * initialized. Every call is a static native method that returns an int code, with 0 meaning
 * success and the negative PG_TUNNEL_ERROR_* values marking failures. Methods that hand back data
 * take one of the nested Out* holder objects and report the result by writing its public fields,
 * because Java passes the holder's reference by value.
 */
package com.briletor.tunnel.android;

public class pgJniTunnel {
    /**
     * Passed to System.loadLibrary, which on Android looks for libpgJniTunnel.so among the app's
     * native libraries.
     */
    public final static String PG_MODE_LIB = "pgJniTunnel";

    // Result
    public final static int PG_TUNNEL_ERROR_OK          = 0;
    /**
     * The negative codes have gaps between them, for example from -2 to -6 and from -18 to -127,
     * so test against these constants rather than against a range.
     */
    public final static int PG_TUNNEL_ERROR_SYSTEM      = -1;
    public final static int PG_TUNNEL_ERROR_BADPARAM    = -2;
    public final static int PG_TUNNEL_ERROR_BADSTATUS   = -6;
    public final static int PG_TUNNEL_ERROR_NETWORK     = -11;
    public final static int PG_TUNNEL_ERROR_TIMEOUT     = -12;
    public final static int PG_TUNNEL_ERROR_REJECT      = -13;
    public final static int PG_TUNNEL_ERROR_BUSY        = -14;
    public final static int PG_TUNNEL_ERROR_NOEXIST     = -18;
    public final static int PG_TUNNEL_ERROR_NOIMP       = -127;

    // Tunnel
    public final static int PG_TUNNEL_CNNT_Unknown      = 0;
    /**
     * These values are sparse rather than sequential. IPv4 kinds sit below 32, IPv6 kinds start at
     * 32, and Offline is 0xFFFF, or 65535.
     */
    public final static int PG_TUNNEL_CNNT_IPV4_Pub     = 4;
    public final static int PG_TUNNEL_CNNT_IPV4_NATConeFull = 5;
    public final static int PG_TUNNEL_CNNT_IPV4_NATConeHost = 6;
    public final static int PG_TUNNEL_CNNT_IPV4_NATConePort = 7;
    public final static int PG_TUNNEL_CNNT_IPV4_NATSymmet   = 8;
    public final static int PG_TUNNEL_CNNT_IPV4_Private     = 12;
    public final static int PG_TUNNEL_CNNT_IPV4_NATLoop     = 13;
    public final static int PG_TUNNEL_CNNT_IPV4_TunnelTCP   = 16;
    public final static int PG_TUNNEL_CNNT_IPV4_TunnelHTTP  = 17;
    public final static int PG_TUNNEL_CNNT_IPV4_PeerFwd     = 24;
    public final static int PG_TUNNEL_CNNT_IPV6_Pub         = 32;
    public final static int PG_TUNNEL_CNNT_IPV6_TunnelTCP   = 40;
    public final static int PG_TUNNEL_CNNT_IPV6_TunnelHTTP  = 41;
    public final static int PG_TUNNEL_CNNT_Offline          = 0xFFFF;

    // Status
    public final static int PG_TUNNEL_GET_STA_LOGIN         = 0x00;
    public final static int PG_TUNNEL_STA_LOGIN_SUCCESS     = 0x00;
    public final static int PG_TUNNEL_STA_LOGIN_CONFIG      = 0x04;
    public final static int PG_TUNNEL_STA_LOGIN_SYSINFO     = 0x05;
    public final static int PG_TUNNEL_STA_LOGIN_RESOLUTION  = 0x06;
    public final static int PG_TUNNEL_STA_LOGIN_BUILDACCOUNT= 0x07;
    public final static int PG_TUNNEL_STA_LOGIN_INITNODE    = 0x08;
    public final static int PG_TUNNEL_STA_LOGIN_INITFAILED  = 0x09;
    public final static int PG_TUNNEL_STA_LOGIN_LOGINFAILED = 0x0A;
    public final static int PG_TUNNEL_STA_LOGIN_LOGOUTED    = 0x0B;
    public final static int PG_TUNNEL_STA_LOGIN_REQUESTING  = 0x10;
    public final static int PG_TUNNEL_STA_LOGIN_TIMEOUT     = 0x11;
    public final static int PG_TUNNEL_STA_LOGIN_NETWORK     = 0x12;
    public final static int PG_TUNNEL_STA_LOGIN_BADUSER     = 0x13;
    public final static int PG_TUNNEL_STA_LOGIN_BADPASS     = 0x14;
    public final static int PG_TUNNEL_STA_LOGIN_REJECT      = 0x15;
    public final static int PG_TUNNEL_STA_LOGIN_BUSY        = 0x16;
    public final static int PG_TUNNEL_STA_LOGIN_FAILED      = 0x17;
    public final static int PG_TUNNEL_STA_LOGIN_KICKOUT     = 0x20;
    /**
     * At 0x0100, or 256, this is the only value in the group above one byte.
     */
    public final static int PG_TUNNEL_STA_LOGIN_UNKNOWN     = 0x0100;

    /**
     * Fields without an initializer, such as SysInfo, stay null until native code assigns them, so
     * a caller that reads one after a failed call can get null.
     */
    public static class OutSysInfo {
        public String       SysInfo;    // Output system information
    }

    public static class OutVersion {
        public String       sVersion;   // Output version string
    }

    public static class OutStatus {
        public int          iStatus;    // Output status value
    }
    public static class OutDomain {
        /**
         * Starting at "" instead of null means a caller reading this field after a failed call
         * gets an empty string.
         */
        public String       sDomain = "";
    }

    public static class OutComment {
        public String       sComment = "";
    }

    /**
     * All seven fields start as null or 0, so a caller cannot tell an unset field from one the
     * native side left empty.
     */
    public static class OutPeerInfo {
        public String       sPeerID;
        public int          iType;
        public String       sAddrLocal;
        public String       sAddrRemote;
        public String       sTunnelLocal;
        public String       sTunnelRemote;
        public String       sPrivateRemote;
    }

    public static class OutClientAddr {
        public String       sClientAddr = "";
    }

    public static class OutConnectInfo {
        public String       sPeerID;
        public int          iType;
        public int          iEncrypt;
        public String       sListenAddr;
        public String       sClientAddr;
    }

    public static class OutData {
        public String       sData = "";
    }

    public static class OutSelf {
        public String       sSelf = "";
    }

    // Library Function
    public static native int Start(String sConfig, String sParam);
    public static native void Stop();

    // Configuration
    public static native int SetCfgParam(String sCfg);
    public static native int SysInfo(String sKey, OutSysInfo pOut);

    // Property
    public static native int VersionGet(OutVersion pOut);                                   // Get version
    public static native int StatusGet(int iType, OutStatus pOut);                          // Get status

    // Runtime
    public static native int DomainSet(String sDomain);                                     // Set domain string
    public static native int DomainGet(OutDomain pOut);                                      // Get domain
    public static native int CommentSet(String sComment);                                    // Set comment string
    public static native int CommentGet(OutComment pOut);

    // Tunnel
    public static native int TunnelSet(String sTunnel, String sParam);
    public static native int PeerInfoGet(String sPeerID, OutPeerInfo pOut);

    /**
     * This is the only Connect* method that takes both a tunnel and a frame ID and also returns an
     * address. The address arrives in pAddr, while the int return gives the status.
     */
    public static native int ConnectAdd(String sPeerID, String sTunnel, int iEncrypt, int iTimeout, String sDestAddr, String sFrameID, OutClientAddr pAddr);
    /**
     * Takes the same leading arguments as ConnectAdd but has no output holder, so the int code is
     * the only result.
     */
    public static native int ConnectDelete(String sPeerID, String sTunnel, int iEncrypt, int iTimeout, String sDestAddr, String sFrameID);
    public static native int ConnectQuery(String sPeerID, int iEncrypt, int iTimeout, String sDestAddr, OutClientAddr pAddr);
    public static native int ConnectLocalDelete(String sPeerID, String sDestAddr);
    public static native int ConnectLocalQuery(String sPeerID, OutConnectInfo pInfo);
    /**
     * In this method the timeout comes after the holder, while the Connect* methods put it before
     * the destination address.
     */
    public static native int UserExtend(String sPeerID, OutData pData, int iTimeout);
    public static native int PushGet(OutData pData, int iType);
    public static native int SelfGet(OutSelf pData);
    public static native int ConnectEnum(int iType, OutConnectInfo pInfo);

    // Load the native library
    static {
        try {
            System.loadLibrary(PG_MODE_LIB);
        } catch (Throwable e) {
            // Catching Throwable also covers UnsatisfiedLinkError and SecurityException. The
            // failure is only printed, so the class still loads, and any later native call then
            // throws UnsatisfiedLinkError.
            System.out.println("Load " + PG_MODE_LIB + ": " + e.toString());
        }
    }
};
