package unnamed;

/**
 * A file attached to an objection (objectionDetail.do attach_file). file_no and file_id fetch it
 * from fileDownload.do.
 */
public class AttachmentItem {
    /** View type for AttachmentAdapter: 0 is a file row, anything else an empty row. */
    public int type;
    public String fileNo;
    public String fileId;
    public String fileName;
}
