/*
 * Searches Gradle build-script text through a GradleTokenizer whose tokens may carry surrounding
 * whitespace. Token lengths are summed to give character offsets, while comparisons use the
 * trimmed words. Each public search resets the tokenizer and then scans: findTokenSet matches a
 * fixed token sequence, and findNestedClosures and findNestedClosuresEnding walk into named { }
 * blocks and report where the innermost one opens or closes. findProperty and the two property
 * readers locate a dotted or nested property path and read the value after it. All helpers share
 * the tokenizer cursor, so tokens consumed by one helper are gone for its caller.
 */
package com.crashlytics.tools.utils;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class GradleParser {

  /**
   * findTokenSet needs the tokenizer to yield these five trimmed words in order, with each quote
   * as its own token.
   */
  public static final String[] ANDROID_PLUGIN_STRINGS       = new String[] {
    "apply",
    "plugin:",
    "'",
    "android",
    "'"
  };

  /**
   * Uses the same five-token form as the Android plugin match.
   */
  public static final String[] CRASHLYTICS_PLUGIN_STRINGS   = new String[] {
    "apply",
    "plugin:",
    "'",
    "crashlytics",
    "'"
  };

  private GradleTokenizer _tokenizer;

  public GradleParser(GradleTokenizer tokenizer) {
    _tokenizer = tokenizer;
  }

  /**
   * Reads in the next block of code and adds the length to the current value
   * provided.
   *
   * @param delta the ammount to add to this search's position value
   * @param requireExitingBracket whether the length of the closing '}' is added to the result
   * @return the final position in the code of this search, or -1 if EOF was reached
   *  before the closing '}'
   *
   */
  private int passThroughCodeBlock(int delta, boolean requireExitingBracket) {
    String  next  = _tokenizer.next();

    while(next != null) {
      int     length = next.length();
      String  word  = next.trim();

      // A nested { recurses with its own length already added. The inner call counts its closing
      // }, and its total becomes the new delta.
      if(word.equals("{")) {
        int result = passThroughCodeBlock(delta + length, true);
        if(result == -1) {
          return -1;
        }
        delta = result;
      } else if (word.equals("}")) {
        // With false, the result points just before the closing brace. For example, from delta 10
        // the tokens " x" and " }" return 12, whereas true would return 14.
        if(requireExitingBracket) {
          delta += length;
        }
        break;
      } else {
        delta += length;
      }
      next    = _tokenizer.next();
    }

    // next is null only when tokens ran out, because the break leaves next on the brace.
    return (next != null) ? delta : -1;
  }

  /**
   * Searches until it encounters a sequence of tokens that matches
   * the one provided, or until EOF. It is up to the caller to re-position the tokenizer
   * if needed or the correct results
   * @param tokens the set of tokens you are looking for
   * @return a search result
   */
  public SearchResult findTokenSet(String... tokens) {
    _tokenizer.reset();

    boolean foundProperty       = false;
    String  nextToken           = _tokenizer.next();
    int     searchPosition      = 0;
    int     matchingTokenIndex  = 0;

    while(!foundProperty) {

      if(matchingTokenIndex == tokens.length) {
        foundProperty = true;
        break;
      }

      if(nextToken == null) {
        break;
      }

      // A mismatch restarts the match at the first token of the set.
      if(!tokens[matchingTokenIndex].equals(nextToken.trim())) {
        matchingTokenIndex = 0;
      }else {
        matchingTokenIndex++;
      }

      // Every consumed token adds its length, so a found result points just past the last matched
      // token. For example, "apply", " plugin:", " '", "android", "'" at the start give 5+8+2+7+1
      // = 23.
      searchPosition += nextToken.length();
      nextToken       = _tokenizer.next();
    }

    return foundProperty ? SearchResult.found(searchPosition) : SearchResult.eof();
  }

  /**
   * On success, the position is the tokenizer's absolute offset just after the innermost block's
   * opening {.
   */
  public SearchResult findNestedClosures(String... closures) throws IOException {
    _tokenizer.reset();

    return findNestedClosuresInScope(Arrays.asList(closures));
  }

  public SearchResult findNestedClosuresEnding(String... closures) throws IOException {
    _tokenizer.reset();

    SearchResult result = findNestedClosuresInScope(Arrays.asList(closures));

    if(result.wasFound()) {
      // Starts from the absolute offset after the innermost { and skips to its matching }. Passing
      // false stops the offset before that brace. For example, "android"," {"," x"," }" gives 9
      // and then 11.
      int endOfBlock = passThroughCodeBlock(result.getPosition(), false);

      if(endOfBlock == -1) {
        return SearchResult.eof();
      }

      result = SearchResult.found(endOfBlock);
    }

    return result;
  }

  /**
   * Works depth-first. For each match of the first name in the current scope, it searches the rest
   * of the path inside that block. NOT_FOUND_IN_REGION from the inner search means that block's
   * closing } is already consumed, so the loop looks for the next sibling with the same name.
   * FOUND or REACHED_EOF ends the search at once.
   */
  private SearchResult findNestedClosuresInScope(List<String> closures) throws IOException {
    SearchResult result = null;
    if(closures.size() != 0) {
      String        currentClosure  = closures.get(0);
      List<String>  remainingClosures = closures.subList(1, closures.size());

      SearchResult  currentClosureSearch = findClosureInScope(currentClosure);

      while(currentClosureSearch.wasFound()) {
        result = findNestedClosuresInScope(remainingClosures);

        if(SearchResult.Result.NOT_FOUND_IN_REGION != result.getResult()) {
          return result;
        }

        currentClosureSearch = findClosureInScope(currentClosure);
      }

      // Once the name stops matching, this scope's own not-found or EOF result is returned. Its
      // offset is relative to the last findClosureInScope call.
      result = currentClosureSearch;
    } else {
      // An empty path means the block just entered is the target, so the tokenizer's absolute
      // position is reported.
      result = SearchResult.found(_tokenizer.getPosition());
    }

    return result;
  }

  /**
   * Matches only a name token directly followed by "{". Any other block is skipped whole, and the
   * "}" that closes the enclosing block ends the search. Offsets here count from zero at the start
   * of this call.
   */
  private SearchResult findClosureInScope(String closure) throws IOException {
    String  previousToken         = null;
    int     searchPosition        = 0;
    String  nextToken             = _tokenizer.next();

    while(nextToken != null) {
      searchPosition += nextToken.length();

      if(nextToken.trim().equals("{") || nextToken.trim().equals("}")) {
        // previousToken holds the last word that was not a brace, so a { directly after the wanted
        // name is the match.
        if(nextToken.trim().equals("}") || closure.equals(previousToken.trim())) {
          return nextToken.trim().equals("}") ? SearchResult.notFound(searchPosition) : SearchResult.found(searchPosition);
        }
        // Any other block is skipped up to its matching }, so names inside it are not matched at
        // this level.
        searchPosition = passThroughCodeBlock(searchPosition, true);
      }
      else {
        previousToken = nextToken;
      }

      nextToken = _tokenizer.next();
    }

    return SearchResult.eof();
  }

  /**
   * The first path element must appear as a bare word. Later elements may follow as ".name" or
   * inside a nested block. The "}" that closes the enclosing block ends the search.
   */
  private boolean findPropertyInScope(LinkedList<String> propertyPathToFind) {
    boolean found = false;

    if(!propertyPathToFind.isEmpty()) {

      String token  = _tokenizer.next();

      while(token != null) {

        String word = token.trim();

        if(isEndOfClosure(word)) {
          break;
        } else if (isStartOfNewClosure(word)) {
          // A skipped block hides its contents, so a path element inside an unrelated block never
          // matches.
          passThroughCodeBlock(0, true);
        } else if (isMethodInvocationOrPropertyDefinition(word)) {
          // A "." means the preceding word is qualified. The chain after it is consumed so that
          // its parts are not taken as path elements.
          passThroughNamespace(0, token);
        } else if(word.equals(propertyPathToFind.get(0))) {

          // Copying keeps the caller's list whole, so a failed branch does not shorten the path
          // for later matches.
          LinkedList<String> subPropertyPath = new LinkedList(propertyPathToFind);
          subPropertyPath.pop();

          if(subPropertyPath.size() == 0) {
            found = true;
          } else {
            // Remaining elements may follow as .name or inside a { block. If dots consume them
            // all, the recursive call sees an empty path and returns true at once. For
            // "android.compileSdkVersion 19" the tokenizer then sits before 19; for "android {
            // compileSdkVersion 19 }" the recursion scans inside the block.
            boolean findingSubPropertyOfTarget = extractIdentifiersFromNamespaceDeclaration(subPropertyPath);

            if(findingSubPropertyOfTarget) {
              found = findPropertyInScope(subPropertyPath);
            }
          }
        }

        // On success the tokenizer sits just after the last matched element, which is where
        // readString and readList begin.
        if(found) {
          break;
        } else {
          token = _tokenizer.next();
        }
      }
    } else {
      found = true;
    }

    return found;
  }

  private boolean isMethodInvocationOrPropertyDefinition(String trimmedNext) {
    return ".".equals(trimmedNext);
  }

  private boolean isEndOfClosure(String next) {
    return "}".equals(next);
  }

  private boolean isStartOfNewClosure(String next) {
    return "{".equals(next);
  }

  /**
   * Consumes ".name" pairs while they match, popping each matched element from the caller's list.
   * A mismatched name is consumed and the method fails. When no dot follows, it succeeds only by
   * consuming an opening {.
   */
  private boolean extractIdentifiersFromNamespaceDeclaration(LinkedList<String> subPropertyPath) {
    boolean foundAllIdentifiers = true;

    while(subPropertyPath.size() != 0) {

      if(_tokenizer.peek().trim().equals(".")) {
        _tokenizer.next();

        if(_tokenizer.peek().trim().equals(subPropertyPath.get(0))) {
          subPropertyPath.pop();
          _tokenizer.next();
        } else {
          _tokenizer.next();
          foundAllIdentifiers = false;
          break;
        }
      } else {
        if(_tokenizer.peek().trim().equals("{")) {
          _tokenizer.next();
        } else {
          foundAllIdentifiers = false;
        }
        break;
      }
    }

    return foundAllIdentifiers;
  }

  /**
   * Consumes tokens while the last or the next one is ".". After the "." in a.b.c it takes b, ".",
   * c and stops before the following word. It returns the total of their lengths.
   */
  private int passThroughNamespace(int currentPosition, String lastTokenChecked) {
    String nextToken = _tokenizer.peek();

    while(nextToken != null && ("." .equals(lastTokenChecked.trim()) || ".".equals(nextToken.trim()))) {
      _tokenizer.next();
      currentPosition += nextToken.length();
      lastTokenChecked = nextToken;
      nextToken = _tokenizer.peek();
    }

    return currentPosition;
  }

  public boolean isAndroidGradleProject() {
    return findTokenSet(ANDROID_PLUGIN_STRINGS).wasFound();
  }

  /**
   * Both outcomes report the tokenizer's absolute position where scanning stopped.
   */
  public SearchResult findProperty(String... propertyPath) {
    _tokenizer.reset();
    return findPropertyInScope(new LinkedList(Arrays.asList(propertyPath))) ?
      SearchResult.found(_tokenizer.getPosition()) :
      SearchResult.notFound(_tokenizer.getPosition());
  }

  public List<String> getStringListProperty(String... path) {
    _tokenizer.reset();
    SearchResult searchResult = findProperty(path);
    // Returns null when the path is absent. Otherwise it reads a bracketed list that follows the
    // property.
    return searchResult.wasFound() ? readList() : null;
  }

  public String getStringProperty(String... path) {
    _tokenizer.reset();
    SearchResult searchResult = findProperty(path);
    return searchResult.wasFound() ? readString() : null;
  }

  private String readString() {
    removeAnyAssignments();
    return _tokenizer.extractString();
  }

  private void removeAnyAssignments() {
    // Consumes an optional "=", so both "name value" and "name = value" are read the same way.
    if(_tokenizer.peek().trim().equals("=")) {
      _tokenizer.next();
    }
  }

  /**
   * Expects the first token after the optional "=" to be "[", and otherwise returns an empty list.
   * For ["a", "b"]: next takes "[", extractString gives a, the "," is consumed, extractString
   * gives b, and the "]" is consumed, giving [a, b].
   */
  private List<String> readList() {
    removeAnyAssignments();
    String token = _tokenizer.next();

    List<String> list = new LinkedList<String>();

    if(token.trim().equals("[")) {
      while(token != null) {
        String peeked = token.trim();
        if(peeked.equals("]")) {
          _tokenizer.next();
          break;
        } else if (peeked.equals(",")) {
          _tokenizer.next();
        }

        String extractedString = _tokenizer.extractString();

        // A null from extractString ends the list early and keeps whatever was collected so far.
        if(extractedString == null) {
          break;
        }
        list.add(extractedString);
        token = _tokenizer.peek();
      }
    }

    return list;
  }

  /**
   * Holds the outcome of a search, which is never changed after construction. FOUND carries a
   * character offset, NOT_FOUND_IN_REGION carries the offset where its scope ended, and
   * REACHED_EOF carries -1.
   */
  public static class SearchResult {
    private Result  _searchResult;
    private int     _position;

    private SearchResult(Result searchResult, int position) {
      this._searchResult  = searchResult;
      this._position      = position;
    }

    public static SearchResult eof() {
      return new SearchResult(Result.REACHED_EOF, -1);
    }

    public static SearchResult notFound(int lastPositionInSearchRegion) {
      // Negative offsets are rejected here, so only eof() carries -1.
      if(lastPositionInSearchRegion <  0) {
        throw new IllegalArgumentException("Last position of search was out of bounds, " +
          "search expected non-negative search region");
      }
      return new SearchResult(Result.NOT_FOUND_IN_REGION, lastPositionInSearchRegion);
    }

    public static SearchResult found(int lastIndexOfResult) {
      return new SearchResult(Result.FOUND, lastIndexOfResult);
    }

    public boolean wasFound() {
      return Result.FOUND == _searchResult;
    }

    public Result getResult() {
      return this._searchResult;
    }

    public int getPosition() {
      return this._position;
    }

    @Override
    public String toString() {
      return "Search Result: " + this._searchResult + " (" + this._position + ")";
    }

    /**
     * findNestedClosuresInScope treats only NOT_FOUND_IN_REGION as a reason to keep looking at
     * sibling blocks.
     */
    public static enum Result {
      FOUND,
      NOT_FOUND_IN_REGION,
      REACHED_EOF
    }
  }
}
