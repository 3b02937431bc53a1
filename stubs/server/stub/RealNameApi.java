package stub;

/**
 * The stand-in's real-name endpoint (REALNAME_FILL).
 */
public class RealNameApi {
    private final PlatformStandIn server;

    RealNameApi(PlatformStandIn server) {
        this.server = server;
    }
}
