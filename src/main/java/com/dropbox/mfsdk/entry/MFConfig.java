package com.dropbox.mfsdk.entry;

import java.io.Serializable;

/**
 * The server's config, cached in ECache as "mf_config".
 */
public class MFConfig implements Serializable {
    public String verify_mode;
    public String verify_version;

    public String getVerify_mode() {
        return verify_mode;
    }

    public String getVerify_version() {
        return verify_version;
    }
}
