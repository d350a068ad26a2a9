package com.ralrano.rn.growth.bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The JS Bundle location selected for the current RN host instance.
 */
public final class ResolvedBundle {

    @Nullable
    public final String version;
    /** Asset path or filesystem path. */
    @NonNull
    public final String jsBundleFile;
    /** True when the bundle comes from a downloaded HotUpdate package. */
    public final boolean fromDownload;

    /**
     * Package-private, so only classes in this package build instances.
     */
    ResolvedBundle(@Nullable String version, @NonNull String jsBundleFile, boolean fromDownload) {
        this.version = version;
        this.jsBundleFile = jsBundleFile;
        this.fromDownload = fromDownload;
    }

    @NonNull
    @Override
    public String toString() {
        // An unknown version prints as "assets@null" or "download@null".
        return (fromDownload ? "download" : "assets") + "@" + version;
    }
}
