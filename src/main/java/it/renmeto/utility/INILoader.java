/*
 * Reads an INI-style file into a static table of named sections and answers lookups by section and
 * key. initialize parses the whole source at once: readINIFile builds one INISection per bracketed
 * header and stores it when the next header or the end of input is reached. The getters then read
 * from that shared table. The table is static and never cleared, so each later initialize adds its
 * sections, and a section name seen again replaces the earlier section whole.
 */
package it.renmeto.utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;

public class INILoader {

    private static final String SECTION_START = "[";
    private static final String SECTION_STOP = "]";
    private static final String COMMENT_TAG = "#";

    private static Hashtable<String, INISection> sections = new Hashtable<String, INISection>(25, 5);

    private INILoader() {
    }

    public static void initialize(String iniFileName) throws Exception {
        readINIFile(iniFileName);
    }

    private static void readINIFile(String fileName) throws Exception {

        BufferedReader br = null;
        File dataFile = null;
        // A name starting with "http" is opened as a URL. Any other name is searched on the class
        // path first and, when findFilePath throws, opened relative to the working directory.
        if (fileName.startsWith("http")) {
        	URL url = new URL(fileName);
            br = new BufferedReader(new InputStreamReader(url.openStream()));
        } else {
	        try {	        		        	
	    		dataFile = findFilePath(fileName);    		
	        	br = new BufferedReader(new FileReader(dataFile));
	        } catch(RuntimeException e) {
	        	dataFile = new File(fileName);
	        	br = new BufferedReader(new FileReader(dataFile));
	        	
	        }
        }

        String clLine;

        INISection cIniSection = null;
        int lineaRiferita=0;

        while ((clLine=br.readLine())!=null) {
        	
        	lineaRiferita++;
        	
        	// A '#' anywhere starts a comment, even inside a value. The rest of the line is
        	// trimmed only in this case, so lines without '#' keep their leading and trailing
        	// spaces.
        	int lComment=clLine.indexOf(COMMENT_TAG);
        	if (lComment>=0)
        		clLine=clLine.substring(0,lComment).trim();
        	
        	if (clLine.equals(""))
        		continue;
        	
            String sectionName = getSectionName(clLine);

            if (sectionName != null) {
                // An empty header "[]" is skipped and the current section stays open.
                if (!sectionName.equals("")) {
                    // Nuova sezione
                    if (cIniSection != null) {
                        sections.put(cIniSection.getName(), cIniSection);
                    }
                    cIniSection = new INISection(sectionName);
                }
                continue;
            }
            
            // Returning delimiters makes '=' its own token, so the first token is the text before
            // the first '='. A line without '=' is reported on stdout and skipped.
            StringTokenizer st = new StringTokenizer(clLine, "=", true);
            if (st.hasMoreTokens()) {
                String token = st.nextToken();
                if (!st.hasMoreTokens()) {
                	System.out.println("Error at line "+lineaRiferita);
                	continue;
                }
                String separator = st.nextToken();
                if (separator==null || !separator.equals("="))
                	System.out.println("Error at line "+lineaRiferita);
                
                // The value is everything after the first '=', with later '=' kept; for "key=" the
                // length check leaves it empty.
                String clParameter="";
                if (clLine.length()>token.length()+1)
                	clParameter=clLine.substring(token.length()+1);
                
                // Properties that appear before the first section header are dropped.
                if (cIniSection != null)
                    cIniSection.addProperty(token.trim(), clParameter.trim());
            }
        }

        // The last section is stored only here, since no later header triggers the put above.
        if (cIniSection != null) {
            sections.put(cIniSection.getName(), cIniSection);
        }

        br.close();
    }

    private static String getSectionName(String line) throws Exception {
        String sectionName = null;
        if (line.startsWith(SECTION_START) &&
        		line.endsWith(SECTION_STOP))
            sectionName = line.substring(SECTION_START.length(), line.length() - SECTION_STOP.length()).trim();
        return sectionName;
    }

    public static String getStringProperty(String sezione, String var) throws Exception {
        INISection cursect = null;
        String valore = null;

        cursect = sections.get(sezione);
        if (cursect != null) {
            valore = cursect.getProperty(var);
        }
        return valore;
    }

	public static Iterator<String> getSectionProperties(String value) {
		try {
			// A missing section makes get return null and the chained call throw, which the catch
			// turns into a null result; the iterator runs over the section's live key set.
			return (sections.get(value)).getProperties().keySet().iterator();
		} catch(Exception e){
			return null;
		}
	}
    
    
    public static String[] getStringProperties(String sezione, String var) throws Exception {
        INISection cursect = null;
        String valore = null;
        cursect = sections.get(sezione);

        if (cursect != null) {
            valore = cursect.getProperty(var);
        }

        String[] valori = null;

        StringTokenizer strt = null;
        // A missing section or key leaves valore null, so the tokenizer throws and the method
        // returns null. "a, b ,c" yields three trimmed items, but "a,,b" yields only two, because
        // empty items are not returned.
        try {
            strt = new StringTokenizer(valore, ",");
            int num = strt.countTokens();
            valori = new String[num];

            for (int i = 0; i < num; i++) {
                valori[i] = (strt.nextToken()).trim();
            }
        } catch (Exception e) {
            valori = null;
        }
        return valori;
    }

    public static int getIntProperty(String sezione, String var) throws Exception {
        INISection cursect = null;
        String valore= null;

        cursect = sections.get(sezione);
        if (cursect != null) {
            valore = cursect.getProperty(var);
        }
        // A missing section or key passes null to parseInt, which throws NumberFormatException.
        return Integer.parseInt(valore);
    }

    private static File findFilePath(String name) {
        String cp;
        String s;
        StringTokenizer strt;
        File retValue=null;
        cp = System.getProperty("java.class.path");
        strt = new StringTokenizer(cp, System.getProperty("path.separator"));
        // The first match is kept
        while (retValue == null && strt.hasMoreElements()) {
            File p, file;
            s = (String)strt.nextElement();
            // Archive and class entries are skipped. A file entry matches by its own name, and a
            // directory entry by a direct child with exactly that name, without looking deeper.
            if (s.endsWith(".zip") || s.endsWith(".jar") || s.endsWith(".class")) continue;
            p = new File(s);
            file = null;
            if (p.isFile()) {
                if (p.getName().equals(name)) {
                    file = p;
                    retValue=file;
                    break;
                }
            } else if (p.isDirectory()) {
                String[] cl = p.list();
                for (int i = 0; i < cl.length; i++) {
                    s = cl[i];
                    if (s.equals(name)) {
                        file = new File(p, s);
                        retValue=file;
                        break;
                    }
                }
            }
        }
        
        // readINIFile catches this RuntimeException and falls back to a plain file path.
        if (retValue==null)
        	throw new RuntimeException("Configuration file "+name+" not found!");
        
        return retValue;
    }
}
