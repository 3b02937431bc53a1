package stub;

/**
 * The stand-in's billing endpoints (balance, amounts, consume records, orders).
 */
public class BillingApi {
    private final PlatformStandIn server;

    BillingApi(PlatformStandIn server) {
        this.server = server;
    }
}
