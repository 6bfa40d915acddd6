package AlbeRix;

/** The kind of file upload: a Document (in a folder) or an Attachment (of a record). */
public enum ContentType
{
  DOCUMENT, ATTACHMENT
}
