package AlbeRix;

/**
 * INTEGER part of a fixed list.
 */
class ListPart extends BaseEncoder {
    public ListPart() {
        // 0x02 is the universal INTEGER tag.
        tag = 0x02;
    }

    public int parse(byte[] b, int off) {
        return decode(b, off);
    }
}
