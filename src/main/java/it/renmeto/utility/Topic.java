package it.renmeto.utility;

import java.util.StringTokenizer;

// Dotted topic name whose parts may be the '*' wildcard.
public class Topic {
    public static final String SEPARATOR = ".";
    public static final String WILDCARD = "*";
    
    // The topic text
    private String m_sTopic;
    // The topic parts specs
    private String[] m_vParts;
    // The actual amount of topic parts
    private int     m_nPartCount;
    // Temp topic helper
    private Topic  tempTopic = null;
    
    // Class constructor. Supplies a default topic spec.
    public Topic(String topic) {
        // Set the topic spec and reset the part spec to force re-parsing
        m_sTopic = topic;
        // Setting the parts to null is what makes parse() split the new text. parse() treats any
        // non-null array as already parsed.
        m_vParts = null;
    }
    
    // Class constructor. Supplies a topic spec using two parts.
    public Topic(String topicCategory, String topicName) {
        // Set the topic spec and reset the part spec to force re-parsing
        m_sTopic = topicCategory + SEPARATOR + topicName;
        m_vParts = null;
    }
    
    // Change the topic. This changes supplies as a whole.
    public void set(String topic) {
        // Set the topic spec and reset the part spec to force re-parsing
        m_sTopic = topic;
        m_vParts = null;
    }
    
    // Change the topic. This changes supplies in two parts (first-level-container-category name)
    public void set(String topicCategory, String topicName) {
        // Set the topic spec and reset the part spec to force re-parsing
        m_sTopic = topicCategory + SEPARATOR + topicName;
        m_vParts = null;
    }
    
    // Gets the topic spec
    public final String get() {
        // Returns the raw text as given; it is not parsed or validated.
        return toString();
    }
        
    
    public final String toString() {
        return m_sTopic;
    }
    
   // Perform a validity check on the topic
   public final boolean isValid() {
       // Parse the topic into parts
       parse();
       // Sanity check
       if (m_vParts == null || m_nPartCount == 0) {
           // parse() leaves the parts null when the text starts or ends with '.', so ".a" and "a."
           // are both invalid.
           return false;
       }
       // The parser merges adjacent separators, so an empty part shows only in the text
       if (m_sTopic.indexOf(SEPARATOR + SEPARATOR) != -1) {
           return false;
       }

       // Check the local parts for illegal characters
       for (int i = 0; i < m_nPartCount; i ++)
           {
           // Get the part spec
           String part = m_vParts[i];
           // Do not allow empty parts (also don't allow empty topics)
           if (part == null || part.length() == 0) {
               return false;
           }
           // Allow a '*' only as a whole part
           if (part.length() == 1 && part.equals(WILDCARD)) {
               // A '*' passes only when it is the whole part. "a*" or "*b" fail below.
               continue;
           }
           // Don't allow wildcards inside a part or blanks
           if (part.indexOf(WILDCARD) != -1 || part.indexOf(" ") != -1) {
               return false;
           }
           }

       // The topic is valid
       return true;
   }
   
   // Check if the topic holds a wildcard
   public final boolean isWildcard() {
       // Looks at the raw text, so "a*b" counts as a wildcard topic even though isValid() rejects
       // it.
       return m_sTopic.indexOf(WILDCARD) != -1;
   }
   
   // Check if the topic matches another. A '*' part matches one or more
   // parts of the other topic.
   public final boolean matches(String search) {
       // One helper Topic is created on first use and reused by every later call on this instance,
       // so concurrent calls on the same Topic share it.
       if (tempTopic == null) {
           tempTopic = new Topic("");
       }
       tempTopic.set(search);
       return matches(tempTopic);
   }
   
   // Check if the topic matches another. A '*' part matches one or more
   // parts of the other topic.
   public final boolean matches(Topic search) {
       // Check for wildcard character
       boolean bWild = isWildcard();
       
       // Exact match if none is a wildcard one
       if (bWild == search.isWildcard()) {
           // When both sides hold a '*', or neither does, this is only a case-insensitive text
           // compare with no part logic. "A.B" matches "a.b", and "a.*" against "*.b" is compared
           // as plain text.
           return m_sTopic.equalsIgnoreCase(search.m_sTopic);
       }
       
       // Parse both topics
       parse();
       search.parse();
       // Sanity check
       if (m_vParts == null || search.m_vParts == null) {
           // A topic with a leading or trailing separator has no parts and never matches a
           // wildcard topic.
           return false;
       }
       
       // Initialize the row and column values (defaults to column based scrolling)
       String[] vColumn = bWild ? search.m_vParts : m_vParts;
       // The side holding the '*' becomes the rows (the pattern), and the other side is walked as
       // columns.
       String[] vRows = bWild ? m_vParts : search.m_vParts;

       // Loop according to the row values array
       int nColumnIndex = 0;
       // True after a '*' has taken a column; the next literal part may then skip further columns
       // to find its match.
       boolean bAnyInvolved = false;
       // The last literal found after a '*', and the column to search it again from when the rest
       // does not match
       int nBackRow = -1;
       int nBackColumn = 0;
       for (int nRowIndex = 0; nRowIndex < vRows.length; nRowIndex ++) {
           // If column offset is out of range then no match took place
           if (nColumnIndex == vColumn.length) {
               // A '*' needs at least one column, so "a.*" does not match "a".
               return false;
           }
           // Get the column key from its array value
           String sColumn = vColumn[nColumnIndex];
           // Get the current row key
           String sRow = vRows[nRowIndex];
           // What if we found the wildcard '*' indicator?
           if (sRow.equals(WILDCARD)) {
               // Set the wildcard flag and jump to next column (for the next
               // check the values might not be the same but the wildcard can
               // be any number of places
               nColumnIndex ++;
               // The '*' takes exactly one column here, and the next literal can skip more. With
               // "a.*.d" against "a.b.c.d", the '*' takes b, then d skips c and matches.
               bAnyInvolved = true;
           }
           // In this case we have to check for exact contents matching
           else if (bAnyInvolved) {
               // Check column value with row by incremental offset unless
               // we find a match or we went out of boundaries
               while (!sRow.equals(vColumn[nColumnIndex])) {
                   // Map next column value (row value cannot be wildcard here)
                   nColumnIndex ++;
                   // Out of boundaries for column. Let's exit with a 'no' value
                   // since there was no wildcard to let this match
                   if (nColumnIndex == vColumn.length) {
                       return false;
                   }
               }
               // Found match on first occurrence. Move next on both columns
               // and keep searching with no wildcard support
               nBackRow = nRowIndex;
               nBackColumn = nColumnIndex + 1;
               nColumnIndex ++;
               // Should the rest fail, a later equal column is tried. So "*.x" against "a.x.b.x"
               // first takes the x at part 2, leaves "b.x" over, then takes the x at part 4.
               bAnyInvolved = false;
           }
           // 1 to 1 match. If it ends here the string is missing any
           // containers in column with respect to the row management
           else if (sRow.equals(sColumn)) {
               // Move next on the column lookup
               nColumnIndex ++;
           } else if (nBackRow < 0) {
               // Row and column does not match!
               return false;
           } else {
               // Search the last literal found after a '*' again, from its next column
               nRowIndex = nBackRow - 1;
               nColumnIndex = nBackColumn;
               bAnyInvolved = true;
           }
           // Out of rows with columns left over: the same, if a later column may still match
           if (nRowIndex == vRows.length - 1 && !bAnyInvolved && nColumnIndex != vColumn.length && nBackRow >= 0) {
               nRowIndex = nBackRow - 1;
               nColumnIndex = nBackColumn;
               bAnyInvolved = true;
           }
       }
       // Out of row, but trailing containers still exist on the column!
       if (!bAnyInvolved && nColumnIndex != vColumn.length) {
           // A trailing '*' absorbs any remaining columns, so "a.*" matches "a.b.c".
           return false;
       }
       // Properly matched!
       return true;
   }

   
   // Retrieve the first part of the topic as a category name
   public final String getCategory() {
       // Parse our topic
       parse();
       // Sanity check
       if (m_vParts == null || m_nPartCount < 2) {
           // A single-part topic has no category. An empty string is returned rather than null.
           return new String();
       }
       // Return the first part
       return m_vParts[0];
   }

   // Gets a part from the topic 
   public final String getPart(int nPartNumber) {
       // Parse our topic
       parse();
       // Sanity check
       if (m_vParts == null || nPartNumber < 1 || m_nPartCount < nPartNumber) {
           // Part numbers are 1-based. 0, negatives or numbers past the count give an empty
           // string.
           return new String();
       }
       // Return the required part
       return m_vParts[nPartNumber - 1];
   }

   // Retrieve the last part of the topic as a the topic name
   public final String getLastPart() {
       // Parse our topic
       parse();
       // Sanity check
       if (m_vParts == null || m_nPartCount == 0) {
           return new String();
       }
       // Return the last part
       return m_vParts[m_nPartCount - 1];
   }

   // Get the topic part count
   public int getPartCount() {
       // Does not parse. The count is 0 until a parsing method has run, and after set() it keeps
       // the previous text's count until the next parse.
       return m_nPartCount;
   }
   
   // ***************************************************************** // 
   // Private implementation                                            //
   // ***************************************************************** //
   
   // Parse the topic specs and create the parts array
   private void parse() {
       // Check if the topic was already parsed
       if (m_vParts != null) {
           // Parsing runs once per text. Only set() clears the array.
           return;
       }
       
       // Check for invalid separator positioning
       if (m_sTopic.startsWith(SEPARATOR) || m_sTopic.endsWith(SEPARATOR)) {
           // The part count is left untouched here. Callers rely on the null array to reject the
           // topic.
           m_vParts = null;
           return;
       }
       
       // Initialize the tokenizer and make room for the parts
       StringTokenizer st =  new StringTokenizer(m_sTopic, SEPARATOR);
       int nIndex = 0;
       // StringTokenizer merges adjacent separators, so "a..b" gives the two parts "a" and "b".
       m_vParts = new String[st.countTokens()];

       // Proceed getting tokens now
       while (st.hasMoreTokens()) {
           // Get the next token
           String token = st.nextToken();
           // What if we have empty fields?
           if (token.length() == 0) {
               // Tag illegal char sequence if alone
               if (m_vParts[nIndex] == null) {
                   m_vParts[nIndex] = SEPARATOR;
               } else {
                   // Add separator to the current previous token conclusion
                   m_vParts[nIndex] += SEPARATOR;
               }
           } else {
               // Add the item to the topic parts array
               if (m_vParts[nIndex] == null) {
                   m_vParts[nIndex++] = token;
               } else {
                   // Add token to the current token in effect
                   m_vParts[nIndex++] += token;
               }
           }
       }
       
       // Save the parts count
       m_nPartCount = nIndex;
   }
   
   // Method used to compare and determine whether a Topic instance equals
   // another.
   public boolean equals(Topic comparing) {
       // Exact, case-sensitive text compare, unlike matches().
       if (m_sTopic.equals(comparing.toString())) {
          return true;
       } else {
           return false;
       }
   }
   
   // Methods used for calculating a hash for comparison
   public int hashCode() {
       // The hash comes from the raw text, so topics differing only in case hash differently.
       return m_sTopic.hashCode();
   }
   
   // Method used to compare and determine whether two Topic instances
   // equals
   public boolean equals(Object comparing) {
       // Only another Topic with the same text, case-sensitive, is equal.
       if (comparing instanceof Topic && m_sTopic.equals(comparing.toString())) {
           return true;
       } else {
           return false;
       }
   }

// End of class Topic
}
