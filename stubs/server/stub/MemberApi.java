package stub;

/**
 * The stand-in's user centre's account endpoints (bind and unbind phone or mail, password, checks).
 */
public class MemberApi {
    private final PlatformStandIn server;

    MemberApi(PlatformStandIn server) {
        this.server = server;
    }
}
