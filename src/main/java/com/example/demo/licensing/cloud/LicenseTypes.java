/*
 * The licence types the licence server answers with: the status of a licence and of the device
 * that holds it, a signed-in session, and the outcome of an activation. They only carry data; the
 * rules that read them (is this device activated, which text the screens show) live in CloudFacade.
 */
package com.example.demo.licensing.cloud;

import java.time.Instant;

public final class LicenseTypes {

    private LicenseTypes() {
    }

    /**
     * A licence as the server reports it. requiresTransfer is true when another device holds the
     * licence, so activating here moves it and uses up one of the transfers left.
     */
    public record LicenseStatus(String licenseId,
                                Instant expiresAt,
                                boolean isPerpetual,
                                boolean hasActiveDevice,
                                boolean isThisDevice,
                                String activeDeviceName,
                                Instant activeDeviceLastSeen,
                                boolean requiresTransfer,
                                boolean isTrial,
                                int transfersRemaining) {
    }

    /** A signed-in account; license is null when the account holds no licence. */
    public record Session(String signedInAccount, LicenseStatus license) {
    }

    /** What an activation request ends with. */
    public sealed interface ActivationResult {

        /** This device now holds the licence. */
        record ActivateSuccess(Session session) implements ActivationResult {
        }

        /** Another device holds the licence: the transfer has to be confirmed first. */
        record ActivateTransferred(String holderName, Instant holderLastSeen, int remainingTransfers)
                implements ActivationResult {
        }

        /** The server refused; message says why. */
        record ActivateRefused(String message) implements ActivationResult {
        }
    }
}
