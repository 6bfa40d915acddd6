/*
 * Defines the base for coders that keep a CoderInfo together with a primary and a secondary table,
 * both sized from that info. Each constructor routes through setCoderInfo, so the two tables are
 * sized before any entry is read or written. Subclasses must implement encode and may override
 * processBytes and isFinalBlock, whose defaults do nothing and return false. The static
 * createCoder factory picks a concrete subclass from the info id and the encode flag, then
 * reapplies the info and name to the new instance. validate checks afterwards that every secondary
 * entry with a positive expected size has been processed fully.
 */
package AlbeRix;

abstract class AbstractCoder {
    private CoderInfo coderInfo;
    protected String coderName;

    protected PrimaryTable primaryTable = new PrimaryTable();
    protected SecondaryTable secondaryTable = new SecondaryTable();

    protected AbstractCoder(CoderInfo info) {
        setCoderInfo(info);
    }

    /**
     * Resolves the info through CoderInfo.forId; an unknown id fails here with SshException rather
     * than leaving the coder without info and unsized tables.
     */
    protected AbstractCoder(long id) {
        CoderInfo info = CoderInfo.forId(id);
        if (info == null) {
            throw new SshException("Not supported coder id:" + id);
        }
        setCoderInfo(info);
    }

    /**
     * Swaps in the new info and resizes the secondary table, then the primary one, from its
     * counts. createCoder calls this again after construction, so the tables end up sized from the
     * info passed to the factory.
     */
    public void setCoderInfo(CoderInfo info) {
        coderInfo = info;
        secondaryTable.setSize(info.secondaryCount);
        primaryTable.setSize(info.primaryCount);
    }

    public CoderInfo getCoderInfo() {
        return coderInfo;
    }

    public void setValueAt(int i, PrimaryEntry value) {
        primaryTable.set(i, value);
    }

    public void setTableEntry(int i, SecondaryEntry entry) {
        secondaryTable.set(i, entry);
    }

    public SecondaryEntry getTableEntry(int i) {
        return secondaryTable.get(i);
    }

    public PrimaryEntry getValueAt(int i) {
        return primaryTable.get(i);
    }

    public abstract void encode() throws SshException;

    /**
     * Entries whose expected size is zero or negative are skipped. Any other entry with fewer
     * processed bytes than expected fails the whole check, for example expected 100 with 60
     * processed.
     */
    public void validate() {
        for (int i = 0; i < secondaryTable.size(); i++) {
            SecondaryEntry entry = secondaryTable.get(i);
            long expected = entry.getExpectedSize();
            if (expected > 0 && entry.getProcessedSize() < expected) {
                throw new SshException("Code error");
            }
        }
    }


    public void processBytes(byte[] bytes) {
        // Override in subclass
    }

    public boolean isFinalBlock() {
        //override
        return false;
    }

    public void setName(String name) {
        this.coderName = name;
    }

    /**
     * The fallback of 1 applies only when secondaryTable is null; the field is initialised at
     * construction, so normally this is the table's size.
     */
    public int getTableCount() {
        if (secondaryTable != null) {
            return secondaryTable.size();
        } else {
            return 1;
        }
    }

    /**
     * Returns null for any id not listed, and also for the id whose branch is left empty, so
     * callers must handle a null result. Two different ids both map to FilterCoder, which receives
     * the encode flag and the info.
     */
    public static AbstractCoder createCoder(CoderInfo info, boolean encode) {
        AbstractCoder coder = null;
        if (196865L == info.id) {
            if (encode) {
                coder = new LzmaEncoder();
            } else {
                coder = new LzmaDecoder();
            }
        } else if (33L == info.id) {
            if (encode) {
                coder = new Lzma2Encoder();
            } else {
                coder = new Lzma2Decoder();
            }
        } else if (197633L == info.id) {
            // no coder is created for this id
        } else if (50528515L == info.id) {
            coder = new FilterCoder(encode, info);
        } else if (3L == info.id) {
            coder = new FilterCoder(encode, info);
        } else if (262658L == info.id) {
            coder = new BZip2Coder(encode);
        } else if (0L == info.id) {
            coder = new CopyCoder();
        } else if (262408L == info.id) {
            coder = new StreamCopyTask(encode);
        } else if (116459265L == info.id) {
            coder = new AesCoder(encode);
        }
        // Applied after construction so that the factory's info and name override whatever the
        // subclass constructor set.
        if (coder != null) {
            coder.setCoderInfo(info);
            coder.setName(info.name);
        }
        return coder;
    }
}
