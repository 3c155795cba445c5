/*
 * Records the outcome of uploading one file to one destination. The result is judged from the
 * stored exit code, and identity ignores both the code and the time, so a retry of the same file
 * to the same URL equals the earlier entry.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Persistent;

import java.util.Date;
import java.util.Objects;

/**
 * One file of a collection upload: the file, where it went (URL type and URL), the exit code of
 * the upload (the HTTP code, or curl's exit status) and when it was tried. Two entries are equal
 * when they name the same file, URL type and URL, so that a retried file replaces its entry.
 */
@Persistent
public class CollectionUploadFile {

    private String fileName;

    private String urlType;

    private String urlAddress;

    private int exitCode;

    private Date uploadDate;

    public CollectionUploadFile() {
    }

    public CollectionUploadFile(String m_fileName, String m_urlType, String m_urlAddress, int m_exitCode) {
        this.fileName = m_fileName;
        this.urlType = m_urlType;
        this.urlAddress = m_urlAddress;
        this.exitCode = m_exitCode;
        // The time is stamped when the entry is built, so a retry built anew carries the time of
        // the retry.
        this.uploadDate = new Date();
    }

    public String getFileName() {
        return fileName;
    }

    public String getUrlType() {
        return urlType;
    }

    public String getUrlAddress() {
        return urlAddress;
    }

    public int getExitCode() {
        return exitCode;
    }

    public Date getUploadDate() {
        return uploadDate;
    }

    /**
     * True when the upload answered with an HTTP 2xx code.
     */
    public boolean isUploaded() {
        // Only 200 to 299 count: 201 gives true, while 404 or a curl status of 0 gives false.
        return exitCode >= 200 && exitCode < 300;
    }

    /**
     * UPLOADED or FAILED, by the exit code.
     */
    public String getUploadStatus() {
        return isUploaded() ? "UPLOADED" : "FAILED";
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CollectionUploadFile)) {
            return false;
        }
        CollectionUploadFile other = (CollectionUploadFile) o;
        // exitCode and uploadDate are left out, and hashCode uses the same three fields, so sets
        // and maps treat a retry as the same entry.
        return Objects.equals(fileName, other.fileName) && Objects.equals(urlType, other.urlType)
                && Objects.equals(urlAddress, other.urlAddress);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fileName, urlType, urlAddress);
    }
}
