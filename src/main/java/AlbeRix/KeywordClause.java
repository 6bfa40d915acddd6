package AlbeRix;

/**
 * KeywordClause
 */
final class KeywordClause {

  private String keyword;
  private String optionalSuffix = "%"; // All like by default
  private final SoqlTokenizer tok;

  public KeywordClause(SoqlTokenizer aTok) {
    tok = aTok;
  }

  public String getKeyword(){
    return keyword;
  }

  public String getSuffix(){
    return optionalSuffix;
  }


  public void parse() throws Exception{

    // The keyword token is consumed unconditionally; the suffix stays "%" unless an '@' follows.
    keyword = tok.next().text;

    // An optional suffix may follow the keyword after '@'
    if (tok.peek().matches("@")){
      tok.next(); // Consume the token
      optionalSuffix = tok.next().text;
    }
  }
}
