package galvedex;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * This class handles the reading/writing of a config file so you can persist
 * settings in the program across sessions.
 * 
 *
 */
public class ConfigManager {
	
	/*
	 * Some keys for specific config settings. Keys help link settings to
	 * their values in the config file.
	 */
	public static final String CONFIG_CHOOSER_PATH = "ChooserPath";
	public static final String CONFIG_CHOOSER_DESTINATION = "DestinationPath";
        
	private final String CONFIG_FILE = "config.ini";
	private File configFile;
	private HashMap<String, String> configs;
	
	
        private static ConfigManager instance;
        
	private ConfigManager() {
        }
        
        public static ConfigManager instance() {
            if (instance == null) {
                instance = new ConfigManager();
            }
            return instance;
        }
	
	/* ****************************** *
	 * 			CONFIGURATION		  *
	 * ****************************** */
	
	/**
	 * Init the config file. Create it if the file doesn't exist 
	 */        
	public void initConfigFile() {
            initConfigFile(false);
	}
        
	public void initConfigFile(boolean remove) {
            configFile = new File(CONFIG_FILE);
            
            // create file if it doesn't exist
            if (!configFile.exists()) {
                try {
                    configFile.createNewFile();
                } catch (IOException ex) {
                    Logger.getLogger(GalveDex.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            else if (remove) {
                PrintWriter writer;
                try {
                    writer = new PrintWriter(configFile);
                    writer.write("");
                    writer.close();
                } catch (FileNotFoundException ex) {
                    Logger.getLogger(ConfigManager.class.getName()).log(Level.SEVERE, null, ex);
                }                
            }
            else {
                readAllValues();
            }

            // write header if the file is empty
            if (configFile.length() == 0){
                    writeHeader();
            }                        
        }
        
	/** 
	 * Get a file config value
	 * 
	 * @param key: Key associated with the config value
	 */
	public String readConfig(String key) {
		
		// if no file was created, attempt to do it again
		if (configFile == null) {
			initConfigFile();
		}
		
		// get value based on key (if matching key exists)
		String keyValue = null;
		if (configs != null && configs.containsKey(key)) {
			keyValue = configs.get(key);
		}
		
		return keyValue;
	}
	
	/**
	 * Read all values in the file and place them into a map
	 * that is read from when a value is needed.
	 */
	private void readAllValues() {
		// if no file was created, attempt to do it again
		if (configFile == null) {
			initConfigFile();
			return;
		}
		
		// fill up hash map with values
		configs = new HashMap<>();
		try (BufferedReader br = new BufferedReader(new FileReader(configFile))) {
			String line;

			// for each line: if it's not a comment, read its key/value pair
			while((line = br.readLine()) != null){
				// check comment
				// size check done to avoid empty lines if any
				if (line.isEmpty() || isComment(line)) {
					continue;
				}
				
				// add new key/value pair to overall hash map
				configs.put(readKey(line), readValue(line));
			}
			
		} catch (FileNotFoundException ex) {
			Logger.getLogger(ConfigManager.class.getName()).log(Level.SEVERE, null, ex);
		} catch (IOException ex) {
			Logger.getLogger(ConfigManager.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
	
	/**
	 * Write a key/value pair to the file
	 * 
	 * @param key:   Key associated with the value
	 * @param value: Value associated with the key
	 */
	public void writeConfig(String key, String value) {
		
		// if no file was created, attempt to do it again
		if (configFile == null) {
			initConfigFile();
		}
		
		// add/replace key/value pair in map to later write to file
		if (configs == null) {
			configs = new HashMap<>();
		}
		configs.put(key, value);

		initConfigFile(true);
		
		// write all key/value pairs
		Writer writer = getWriter(true);
		for (Map.Entry<String, String> config : configs.entrySet()) {
			try {
				writer.write(config.getKey() + "=" + config.getValue() + "\r\n");
			} catch (IOException ex) {
				Logger.getLogger(ConfigManager.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
		
		// close writer
		try {
			writer.close();
		} catch (IOException ex) {
			Logger.getLogger(ConfigManager.class.getName()).log(Level.SEVERE, null, ex);
		}
 	}

	/**
	 * Read the key of the setting from a line
	 * 
	 * @param line:  Line containing a key/value pair
	 * @return: Key from the key/value pair
	 */
	private String readKey(String line) {
		int equalIndex = line.indexOf("=");
		return line.substring(0, equalIndex);
	}

	/**
	 * Read the value of the setting from a line
	 * 
	 * @param line:  Line containing a key/value pair
	 * @return: Value from the key/value pair
	 */	
	private String readValue(String line) {
		int equalIndex = line.indexOf("=");
		return line.substring(equalIndex+1);
	}
	
	/**
	 * Check if the indicated line is a comment
	 * 
	 * @param line:  Line to check
	 * @return: True if it's a comment
	 */	
	private boolean isComment(String line) {
		return line.substring(0, 1).equals("#");
	}

	/**
	 * Write the file's header
	 */
	private void writeHeader() {
		Writer writer = getWriter();
		if (writer != null) {
			try {
				writer.write("# Kinomap Video Assembler config file\r\n");
                DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
				Date date = new Date();
				writer.write("# Created on " + dateFormat.format(date) + "\r\n");
				writer.write("# Please do not edit this file\r\n");
				writer.close();
			} catch (IOException ex) {
				Logger.getLogger(GalveDex.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
	}
	
	/**
	 * Get a writing stream to write to the file
	 */
	private Writer getWriter() {
		return getWriter(false);
	}
	
	/**
	 * Get a customized writing stream
	 * 
	 * @param append: Indicate if the writing start after previous content
	 * @return: Writing stream
	 */
	private Writer getWriter(boolean append) {
		Writer writer = null;
		try {
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(configFile, append)));
		} catch (FileNotFoundException ex) {
			Logger.getLogger(ConfigManager.class.getName()).log(Level.SEVERE, null, ex);
		}
		return writer;
	}

}
