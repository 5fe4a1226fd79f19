// Stand-in for RxPaparazzo (com.miguelbcr.ui.rx_paparazzo2), a media picker (camera or gallery, then crop) that no
// registry here serves. Called members only; see RxPaparazzo for what the stand-in does.
package com.miguelbcr.ui.rx_paparazzo2.entities;

import java.io.File;

public class FileData {
    private final File file;

    public FileData(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
