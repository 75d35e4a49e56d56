// Stand-in of the platform: only what the balance module calls.
package kd.bos.devportal.plugin.botp;

/**
 * Reads and writes the design files of one kind, known by their file extension.
 */
public class BOTPFileUtil {
    private final String fileExtension;

    public BOTPFileUtil(String fileExtension) {
        this.fileExtension = fileExtension;
    }
}
