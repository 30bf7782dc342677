/*
 * Named set of key and value strings for one INI section. A key added twice keeps its last value,
 * and getProperties returns the backing table itself, not a copy.
 */
package it.renmeto.utility;

import java.util.Hashtable;

class INISection {
    private String nome;
    private Hashtable<String, String> properties;

    public INISection(String nome) {
        this.nome = nome;
        properties = new Hashtable<String, String>(11,5);
    }

    public void addProperty(String key, String value) {
        properties.put(key, value);
    }

    public String getName() {
        return nome;
    }

    public String getProperty(String key) {
        String result = null;
        // Hashtable throws on a null key, and the catch turns that into a null result.
        try {
            result = properties.get(key);
        } catch (Exception e) {
        }
        return result;
    }
    
    public Hashtable<String, String> getProperties() {
        return properties;
    }    
}
