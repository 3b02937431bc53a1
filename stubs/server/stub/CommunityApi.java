package stub;

/**
 * The stand-in's G community endpoints (status, auth, nickname, images, topics, user base).
 */
public class CommunityApi {
    private final PlatformStandIn server;

    CommunityApi(PlatformStandIn server) {
        this.server = server;
    }
}
