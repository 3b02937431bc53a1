package stub;

/**
 * The stand-in's passport endpoints (login, registration, account recovery, user operations).
 */
class PassportApi {
    private final PlatformStandIn server;

    PassportApi(PlatformStandIn server) {
        this.server = server;
    }
}
