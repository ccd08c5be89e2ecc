// Stand-in for Google Drive's Android API, which can't be had here. It keeps what is uploaded as
// files in a folder of the app's private storage (files/drive), so that an upload can be seen.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public final class Drive {
    public static final Api API = new Api();
    public static final Scope SCOPE_FILE = new Scope();
    public static final DriveApi DriveApi = new DriveApi();
}
