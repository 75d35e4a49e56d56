// Stand-in of the platform: only what the balance module calls.
package kd.bos.metadata.deploy;

/**
 * A deploy file: its name and content.
 */
public class DeployFile {

    private String fileName;
    private String fileContent;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileContent() {
        return fileContent;
    }

    public void setFileContent(String fileContent) {
        this.fileContent = fileContent;
    }
}
