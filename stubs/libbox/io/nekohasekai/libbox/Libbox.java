// Stand-in for libbox, sing-box's Android library (see README): its one-time setup.
package io.nekohasekai.libbox;

import java.io.File;

public final class Libbox {
    private Libbox() {
    }

    /** Makes the base, working and temp folders ready; throws when one cannot be made. */
    public static void setup(SetupOptions options) throws Exception {
        for (String path : new String[] {options.basePath, options.workingPath, options.tempPath}) {
            File dir = new File(path);
            if (!dir.isDirectory() && !dir.mkdirs()) throw new Exception("cannot create " + path);
        }
    }
}
