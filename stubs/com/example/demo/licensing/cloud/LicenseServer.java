/*
 * STAND-IN. Takes the place of the licence server and its account sign-in service (trial,
 * sign-in, activation, device transfer, status of this device), which can't be had here.
 * It ALWAYS refuses: every method throws IOException with REFUSAL and never returns a licence.
 * No key, setting, date, file or class makes it answer otherwise.
 */
package com.example.demo.licensing.cloud;

import java.io.IOException;

final class LicenseServer {

    static final String REFUSAL = "خادم التراخيص غير متاح في هذه النسخة، فلا يمكن التفعيل.";

    private LicenseServer() {
    }

    /** Signs in to the licence account (browser) and returns the account with its licence. */
    static LicenseTypes.Session signIn(String deviceId) throws IOException {
        throw new IOException(REFUSAL);
    }

    /** Registers a trial for this device under the given name and WhatsApp number. */
    static LicenseTypes.Session startTrial(String deviceId, String name, String phone) throws IOException {
        throw new IOException(REFUSAL);
    }

    /** Makes this device the holder of the session's licence; transfer moves it from another device. */
    static LicenseTypes.ActivationResult activate(LicenseTypes.Session session, String deviceId, boolean transfer)
            throws IOException {
        throw new IOException(REFUSAL);
    }

    /** The licence this device holds, or null when it holds none. */
    static LicenseTypes.LicenseStatus fetchStatus(String deviceId) throws IOException {
        throw new IOException(REFUSAL);
    }
}
