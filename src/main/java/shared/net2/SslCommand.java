/*
 * One queued instruction for the TLS worker: its type plus, for writes, a reusable payload buffer
 * whose valid bytes are counted by length.
 */
package shared.net2;

public class SslCommand {
    public static enum CommandType {
        eOpen, eWrite, eCancel, eClose, eReportError
    }

    public CommandType type;
    public int length;
    public byte[] data = new byte[256];

    public void setData(byte[] data) {
        // Example: 100 bytes fill the first 100 of the 256-byte buffer; 300 bytes replace it with
        // a 300-byte copy.
        if (this.data.length < data.length) {
            this.data = data.clone();
        }
        System.arraycopy(data, 0, this.data, 0, data.length);
        this.length = data.length;
    }
}
