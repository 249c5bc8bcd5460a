/*
 * Hosts one editor tab for a plain or HTML text document in a Swing JTextPane. It loads files into
 * a ParagraphStyledDocument, saves through a temporary file that is then renamed, and runs
 * regular-expression find and replace. The pane, its scroll pane and the document properties
 * "state", "path", "file", "name", "save" and "undohandler" are the shared state. Insert and
 * remove listeners set "state" to true, and successful saves set it back to false. The view flags
 * (edit, paragraphView, statistics, context, fileNote) are read only when the pane is built, so
 * they must be set before newDocument, newHTMLDocument, editDocumentNote or openFile creates the
 * tab. getDocument and most other members dereference textPane, so a tab must exist first.
 */
package translator;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.geom.Rectangle2D;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.GapContent;
import javax.swing.text.JTextComponent;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;
import javax.swing.text.html.HTMLDocument;

import translator.text.ParagraphEditorKit;
import translator.text.ParagraphStyledDocument;
import translator.xliff.XLIFF;
import translator.xliff.XliffFile;

/**
 *
 * The TextResource class loads text files and stores text. It also implements grep
 * like searches in the document.
 */

public class TextResource extends DefaultResource {
    // text editing components
    public MainView topui;
    /**
     * The single editor component of this resource, built by createEditorTextComponent.
     * getDocument dereferences it, so it must be created before any document operation.
     */
    private JTextPane textPane;
    /**
     * The component added to the tab. saveResourceFile and closeResource find this resource's tab
     * by looking up this scroll pane in the tabbed pane.
     */
    private JScrollPane scroll;
    // document
    private boolean edit = false;
    /**
     * Charset name used when saving. openFile replaces it with the encoding the file was read
     * with. Names that are not supported fall back to UTF-8 in loadTextFile and storeFile.
     */
    private String encoding = "UTF-8";
    // paragraph view
    private boolean paragraphView = true;
    // file notes
    boolean fileNote = false;
    // no translatables edit
    boolean nontranslatables = false;
    // edit statistics    
    boolean statistics = false;
    // shows the document context
    boolean context = false; 
    /**
     * Tab title, and also the base name used for file names. When it comes from a file, the
     * extension is dropped.
     */
    public String name;
    /**
     * Cache of the document's full text. The insert and remove listeners reset it to null, and
     * getText fills it again.
     */
    public String text; 	
    /**
     * stopSearch interrupts this worker when it is non-null.
     */
    private MySwingWorker worker;
   // undo manager
    protected MyUndoListener undoHandler;        
  /**
   * Tests whether this resource shows a context document.
   */      
    public boolean hasContext() {
           return context;
    }
 /**
  * Method that returns the text string from the document.
  */    
   public String getText() {
            // Returns the cached text only while the document is unmodified ("state" false) and a
            // cache exists. Otherwise it reads the whole document and refreshes the cache. The
            // document must carry a Boolean "state" property, which setDocumentProperties or
            // editDocumentNote provides.
            Document doc = getDocument();
            Boolean state = (Boolean) doc.getProperty("state");
            if(!state && (text != null)) {
                 return text;
            }            
	    if (doc != null) {
   	          try {
                        // The next insert or remove on the document sets the cache back to null,
                        // so a later call reads the document again.
                        text = doc.getText(0, doc.getLength());        
	           } catch ( BadLocationException ex) {
       		        Logger.getLogger(TextResource.class.getName()).log(Level.SEVERE, null, ex);
                  }
	     }
             return text;
    }

  /**
   * Method that removes the old text from the document and adds the new text on it.
   */  
    public void setText(String text) {
           // Replaces the whole content. The remove and insert listeners fire on the way, which
           // clears the text cache and marks the document modified.
           Document doc = getDocument();
	   if (doc != null) {
	        try {
	             if (doc.getLength() > 0) {
	                    doc.remove(0,doc.getLength());
                    }
		    doc.insertString(0,text,null);
		 } catch (BadLocationException ex) {
                        Logger.getLogger(TextResource.class.getName()).log(Level.SEVERE, null, ex);
	         }
		 // The caret returns to offset 0, and the caret listener then scrolls the view toward the
		 // top.
		 getTextPane().setCaretPosition(0);
	    }
   }
  /**
   * Method that sets the name of the document.
   */      
    public void setName(String s) {
       name = s;
    }
   /**
   * Method that gets the name of the document.
   */        
    public String getName() {
       return name;
    }
  /**
   * Method that sets non editable statistics view.
   */        
    public void setStatisticsView() {
          // Must be called before newHTMLDocument, so that the pane is built read-only, without
          // the paragraph kit, and with an HTML content type.
          edit = false;
          paragraphView = false;
          statistics = true;
    }
  /**
   * Method that sets HTML statistics view.
   */          
    public void showStatistics(String s) {
         HTMLDocument hdoc; 
         // The cast holds only when the pane was built with the text/html content type, that is,
         // when setStatisticsView ran first. Any exception is printed and the pane keeps its
         // content.
         hdoc  =  (HTMLDocument) textPane.getDocument();
         try {
               // setInnerHTML replaces the children of the root element with the parsed markup in
               // s.
               hdoc.setInnerHTML(hdoc.getDefaultRootElement(), s);
               textPane.setCaretPosition(0);
          } catch ( Exception e ) {
               e.printStackTrace();    
         }        	 
    }
  /**
   * Method that edits the document note. Document notes are kept inside the XLIFF header element.
   */
    public void editDocumentNote(String note) {
        // The flags are set before newDocument, so the note pane gets the default editor kit and
        // the 16/32 margins instead of the paragraph kit.
        paragraphView = false;
        fileNote = true;
        if(textPane == null) {
            // The tab is created only on the first call. Later calls reuse the pane and only swap
            // its text.
            newDocument(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DOCUMENT NOTE")); 
            
        }
        if(note != null) {
            Document doc = getDocument();
             try {
                   if (doc.getLength() > 0) {
                          doc.remove(0,doc.getLength());
                   }
                   doc.insertString(0,note,null);
                   // The insert above set "state" to true through the listener. It is reset here
                   // so that loading the note does not count as an unsaved change.
                   Boolean state = false;
                   doc.putProperty("state", state);     
             } catch(BadLocationException ex) {
                   Logger.getLogger(TextResource.class.getName()).log(Level.SEVERE, null, ex);     
             }            
        }
   }
   /**
    * Method that tests whether it is a document note.
    */    
    public boolean isDocumentNote() {
         return fileNote;
    }

   /**
    * Method to set the non translatables edit.
    */      
    public void editNonTranslatables() {
        // Only sets the flag; nothing else in this class reads it apart from
        // isEditNonTranslatables.
        nontranslatables = true;
     }
  /**
    * Method to test for the non translatables edit.
    */          
    public boolean isEditNonTranslatables() {
        return nontranslatables;
    }
  /**
    * Method to inform whether it is the statistics view.
    */            
    public boolean isShowingStatistics() {
        return statistics;
    }
  /**
    * Method to inform it is a edit context request.
    */          
    public void editContext() {
        // Context editing means no paragraph kit, a scroll pane named "Context", the context
        // directory in the save dialog, and a silent save (no prompt) when the tab closes.
        context = true;
        paragraphView = false;
     }
   /**
    * Sets the paragraph view.
    */     
    public void setParagraphView(boolean view) {
          paragraphView =  view;
    }
  /**
   * Sets to work with the application main view.
   */    
    @Override
    public void setMainView(MainView topui) {
  	  this.topui = topui;
    }
   /**
    * Creates an editor tab without a document of its own.
    */ 
    private void createHTMLEditorTab(String name) {
          // No document is passed, so the pane keeps the default document of its kit (an
          // HTMLDocument when statistics is set). No "state" property or undo handler is installed
          // on it.
          this.name = name;
          scroll = createEditorTextComponent(null);
          TabView tview = topui.getTabView();
          tview.addTab(this, name, scroll);
    }
  /**
    * Creates an editor tab.
    */ 
    private void createEditorTab(String name) {
    	this.name = name;
   	// Makes the pane editable. Without this flag createEditorTextComponent turns editing off.
   	edit = true;
        // A fresh document receives its "name" and its state, save and undo properties before the
        // pane is built, so the listeners are active from the first keystroke.
        StyledDocument doc = new ParagraphStyledDocument();
        doc.putProperty("name",name);
        setDocumentProperties(doc);
        scroll = createEditorTextComponent(doc);
        if(context) {
            // Names the component "Context". openFile later overwrites the name with the base name
            // of the file.
            scroll.setName("Context");
        }
        TabView tview = topui.getTabView();
        tview.addTab(this, name, scroll);
    }
   /**
    * Creates the editor pane to host the styled document.
    */     
    private JScrollPane createEditorTextComponent(StyledDocument doc) {
    	 // create the text component
    	 textPane = new JTextPane();   	 
         // if it is paragraph view       	 
         if(paragraphView) {
               // The kit is installed before setDocument, so a passed document replaces the
               // default document the kit creates.
               textPane.setEditorKit(new ParagraphEditorKit());
         }
        // if it is statistics view
        if(statistics) {
            // Switching the content type installs the HTML kit and an HTMLDocument, which
            // showStatistics later casts to.
            textPane.setContentType("text/html");
        }
        // sets the document if any
    	if(doc != null) {
             textPane.setDocument(doc);
    	}
        // read only unless editing
    	if(!edit) textPane.setEditable(false);

        // styles and color
        Graphics g = textPane.getGraphics();
        // getGraphics returns null for a component that is not yet displayable, so the
        // antialiasing hint is applied only when a Graphics2D is actually available.
        Graphics2D g2d = null;
        if(g instanceof Graphics2D) {
         g2d = (Graphics2D)g;
         g2d.addRenderingHints(new RenderingHints(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON));
        }
        // Stays null unless custom colours are configured. It is reused below for the scroll pane
        // background.
        Color background = null;
        // if the application is set to change the background of the panel's text areas
        if(AppPreferences.background!=0 || AppPreferences.pBackgroundIm.length() > 0) {
             // Custom colours apply when the stored background is non-zero or a panel background
             // image path is set. The stored ints are read as RGB values.
             background = new Color(AppPreferences.background);
             Color foreground = new Color(AppPreferences.foreground);
             Color selection = new Color(AppPreferences.selection);
             if(AppPreferences.backGrid || (AppPreferences.tBackgroundIm.length() > 0)) { 
                  // With a grid or text background image, the selection colour gets alpha 127 of
                  // 255, so the background shows through highlighted text.
                  selection =topui.toAlphaColor(selection,127);
             }
             textPane.setCaretColor(foreground);
             textPane.setBackground(background);
             textPane.setForeground(foreground);
             textPane.setSelectedTextColor(foreground);
             textPane.setSelectionColor(selection);            
        }
        // set the application current font.
        textPane.setFont(new Font(AppPreferences.fontname,AppPreferences.fontstyle,AppPreferences.fontsize));
        // Non-paragraph views (notes, context, statistics) get 16-pixel top and bottom and
        // 32-pixel side margins.
        if(!paragraphView) {
                textPane.setMargin(new Insets(16,32,16,32));
        }
    	// Tells the main view which text component has focus whenever this pane gains it.
    	textPane.addFocusListener(new FocusAdapter() {
            @Override
             public void focusGained(FocusEvent e) {
                   topui.setFocusedTextComponent((JTextComponent)e.getComponent());
    	     }
    	});
    	// Keeps the caret line in view. Example with a visible rect of y=1000, h=600 and the caret
    	// at y0=1580: 1580-1000+40=620 is at least 600, so the view scrolls to a rect starting at
    	// 1580-120=1460, which puts the caret a fifth of the way down.
    	textPane.addCaretListener(new CaretListener() {
              public void caretUpdate(CaretEvent e) {
                      try {
                           int dot = e.getDot();
                           JTextComponent textP = (JTextComponent)e.getSource();
                           Rectangle2D r0 = textP.modelToView2D(dot);
                           // modelToView2D gives null while the pane has no layout yet. In that
                           // case nothing is scrolled.
                           if (r0 == null) return; 
                           Rectangle r = textP.getVisibleRect(); 
                           int w = (int)r.getWidth();                           
                           int h = (int)r.getHeight();
                           int x = (int)r.getX();
                           int y = (int)r.getY();
                           int y0 = (int)r0.getY();
                           if(!textP.isFocusOwner()) {
                                // When the pane is not focused, for example because the caret was
                                // moved by a search, the caret line is centred by starting the
                                // rect half a view height above it.
                                r = new Rectangle(x,y0 - (h/2), w, h);
                                textP.scrollRectToVisible(r);
                           } else {
                               // if closer to the bottom
                               if((y0 - y + 40) >= h) {
                                    r = new Rectangle(x,y0 - (h/5), w, h);
                                    textP.scrollRectToVisible(r);
                               } else {
                                   // if nearer to the top
                                   if(y0 < 40) {
                                        // A caret within the first 40 pixels of the document
                                        // scrolls the view back to the very top.
                                        r = new Rectangle(0,0, w, h);
                                        textP.scrollRectToVisible(r);
                                   }
                               }
                           }
                      } catch(Exception ex) {ex.printStackTrace();}
              }
            });		
            // the Undo action
            textPane.getActionMap().put("Undo", new AbstractAction("Undo") {
                  // Delegates to the undoHandler field, which setDocumentProperties, nextResource
                  // or previousResource last assigned.
                  @Override
                   public void actionPerformed(ActionEvent evt) {
                         undoHandler.undoAction();
                   }
            });
            // the Redo action
            textPane.getActionMap().put("Redo", new AbstractAction("Redo") {
                   @Override
                    public void actionPerformed(ActionEvent evt) {
                           undoHandler.redoAction();
                    }
            });
            // the binding
            textPane.getInputMap().put(KeyStroke.getKeyStroke("control Z"), "Undo");
            textPane.getInputMap().put(KeyStroke.getKeyStroke("control Y"), "Redo");            
            // the embracing scrollpane
    	    JScrollPane jScrollPane = new JScrollPane(textPane);
            if(background != null)  jScrollPane.setBackground(background);
            // The scroll pane is transparent and borderless, so that any application background
            // painted behind it stays visible.
            jScrollPane.setOpaque(false);
            jScrollPane.setBorder(new EmptyBorder (0, 0, 0, 0) );
            jScrollPane.setViewportBorder(new EmptyBorder (0, 0, 0, 0) );
        // if the application is set the app grid background on the translation text areas
        if(AppPreferences.backGrid) {
             // With the grid background, the viewport and the pane are made fully transparent
             // (alpha 0).
             jScrollPane.getViewport().setOpaque(false);
             textPane.setOpaque(false);
             textPane.setBackground(new Color(0,0,0,0));
        }
        // if the user chooses a background image for the text panel
        if((AppPreferences.alpha == -1) && (AppPreferences.pBackgroundIm.length() > 0)) {
               File file = new File(AppPreferences.pBackgroundIm);
               if(file.exists()) {
                   // takes the edit panel
                   JViewport  vp = (JViewport) textPane.getParent();
                   JScrollPane scroll = (JScrollPane) vp.getParent();
                   ScrollPaneWatermark viewport = new ScrollPaneWatermark();
                   try {
                       URL url = file.toURI().toURL();
                       // The pane is moved into the watermark viewport before that viewport
                       // replaces the old one in the scroll pane.
                       viewport.setView(textPane);
                       viewport.setOpaque(false);
                       scroll.setViewport(viewport);
                       this.topui.setBackgroudImage(url, viewport);
                  }catch (MalformedURLException ex) {
                       ex.printStackTrace();
                 }
               }
        }

   	// The caller stores the returned component in the scroll field and adds it as the tab content.
   	return jScrollPane;
    } 
 /**
  * Method to set the document properties and the undo manager.
  */          
    public void setDocumentProperties(Document doc) {
    	     // "state" false means unmodified, and "save" true allows saveFile and saveAsFile to
    	     // write. The handler is also stored as "undohandler", so nextResource and
    	     // previousResource can fetch the one belonging to whichever document the pane shows.
    	     Boolean state = new Boolean(false);
    	     doc.putProperty("state", state);
    	     // the undo listener
             undoHandler = new MyUndoListener();
             // Undo history is capped at 100 edits.
             undoHandler.setLimit(100);
             doc.addUndoableEditListener(undoHandler);
             doc.putProperty("undohandler", undoHandler);
    	     Boolean save = new Boolean(true);
   	     doc.putProperty("save", save);
    	     // listens to modifications
    	     doc.addDocumentListener(new DocumentListener() {
        	 // Attribute-only changes, such as those from plusResource and minusResource, do not
        	 // mark the document modified.
        	 public void changedUpdate(DocumentEvent e) {} // warning -this is called on any attribute changes (e.g. font size adjust)
        	 public void insertUpdate(DocumentEvent e) {
        	       doc_insertUpdate(e);
        	 }
        	 public void removeUpdate(DocumentEvent e) {
        	      doc_removeUpdate(e);
                 }
    	    });
    	      
    }
 /**
  * Method to listen to modifications.
  */          	    
    private void doc_changedUpdate(DocumentEvent e) {
    	     Document doc = e.getDocument();
    	     Boolean state = (Boolean)doc.getProperty("state");
      	     if(!state) {
        	  state = true; 
        	  doc.putProperty("state", state);  
             }
    }
    
    private void doc_insertUpdate(DocumentEvent e) {
    	     // Any insertion invalidates the cached text, so getText has to reread the document.
    	     text = null;
    	     StyledDocument doc = (StyledDocument) e.getDocument();
    	     Boolean state = (Boolean)doc.getProperty("state");
      	     // Only the first edit after a save flips the flag. Later edits find it already true.
      	     // The document must carry the "state" property, or the unboxing fails.
      	     if(!state) {
        	  state = true;
        	  doc.putProperty("state", state);  
       	     }
    }
    
    private void doc_removeUpdate(DocumentEvent e) {
    	     // Removal follows the same rules as insertion: the cache is cleared and the first
    	     // change marks the document modified.
    	     text = null;
    	     Document doc = e.getDocument();
    	     Boolean state = (Boolean)doc.getProperty("state");
      	     if(!state) {
        	  state = true;
        	  doc.putProperty("state", state);  
       	     }
    } 
    
  /**
   * Method that opens a tab for the document.
   */         
   public void openEditorTab(StyledDocument doc) {
        // The document's "name" property becomes both the tab title and the name field.
        String fname = (String)doc.getProperty("name");
        name = fname;
        scroll = createEditorTextComponent(doc);
        TabView tview = topui.getTabView();
        tview.addTab(this,fname,scroll);
   }
     
   /**
    * Method that loads a file into a string.
    */
    public String loadTextFile(File file, String encoding) { 
   	        // Reads the whole file into one direct byte buffer sized by the channel and decodes it
   	        // in a single pass. Unsupported encoding names fall back to UTF-8. Malformed or
   	        // unmappable bytes become the charset's replacement character instead of raising an
   	        // error.
   	        FileInputStream fis = null;
                Charset charset;  
                if(Charset.isSupported(encoding)) {
                    charset = Charset.forName(encoding);
                } else {
                    charset = Charset.forName("UTF-8");
                }                      
                CharsetDecoder decoder = charset.newDecoder();
                decoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
                decoder.onMalformedInput(CodingErrorAction.REPLACE);                                   
        	try {
                    fis = new FileInputStream(file);  
                    FileChannel fc = fis.getChannel();
                    int sz = (int) fc.size();
                    Buffer  bb = ByteBuffer.allocateDirect(sz);
                    fc.read((ByteBuffer) bb);
                    // flip sets the limit to the bytes read and the position to 0, so the decoder
                    // sees exactly the file's bytes.
                    bb.flip();
                    CharBuffer cb = decoder.decode((ByteBuffer)bb);
                    fc.close();
                    return cb.toString();
        	} catch (IOException ex) {
        		// On a read error the status bar shows a message and null is returned. openFile
        		// treats null as "do nothing".
        		Logger.getLogger(TextResource.class.getName()).log(Level.SEVERE, null, ex);
    			JLabel statusBar = topui.getMainStatusBar();
    			statusBar.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ERROR OPENING FILE"));    			
    			return null;
         	} finally {
        	      // The stream is closed on every path. A failure to close is only logged.
        	      try { if (fis != null) fis.close(); } catch (IOException ex) {
        		       Logger.getLogger(TextResource.class.getName()).log(Level.SEVERE, null, ex);
                      }
          	}
    }
    
  /**
   * Method that opens a file in a tab.
   */    
    public void openFile(File file, String encoding) {

        // Holds the loaded text until the deferred insert below runs, and is emptied afterwards.
        final StringBuffer texts = new StringBuffer();
        String outString = loadTextFile(file,encoding);
        // A failed load returns here before any field, tab or document list is touched.
        if (outString == null) return;
        texts.append(outString);             
        edit = true;
        this.encoding = encoding;
        // The content buffer is created with the text length as its initial capacity.
        GapContent gap = new GapContent(texts.length());
        // A new document replaces any previous one. It carries no state, undo or save properties
        // until the deferred task calls setDocumentProperties.
        final StyledDocument doc = new ParagraphStyledDocument(gap, new StyleContext());
        String path = file.getPath();
        String n = file.getName();
        // Drops only the last extension: "report.v2.txt" gives "report.v2". A name with no dot is
        // kept whole.
        int i = n.lastIndexOf(".");
        if(i!=-1) {
            n = n.substring(0,i);
        }
        // stores the file name
        doc.putProperty("file", file);
        doc.putProperty("path", path);
        doc.putProperty("name",n);
        // The path is added to the loader's document list only if absent, and its encoding is
        // recorded against it.
        List docs = this.topui.getResourceLoader().getDocumentLoaderList();
        if(!docs.contains(path)) {
             docs.add(path);
        }
        this.topui.getResourceLoader().setEncoding(path, encoding);
        // creates the text pane and sets the document
        if(textPane == null) {
            // The first open builds the tab. Later opens reuse the pane, swap in the new document
            // and retitle the tab, which is found by the old name.
            openEditorTab(doc);
        } else {
            textPane.setDocument(doc);
            // selectTab is given the name before it is updated to n, which is how the current tab
            // is found.
            boolean b = this.topui.getTabView().selectTab(name);
            if(b)  topui.getTabView().setCurrentName(n);
        }
        name = n;
        // sets the scroll pane name
        scroll.setName(n);
        // The insert runs later on the event dispatch thread, after the tab is in place.
        SwingUtilities.invokeLater(new Runnable() {
       	       @Override
   	       public void run() {
                   try {
                        Document doc1 = getDocument();
                        // getDocument returns the pane's current document, which is doc as set
                        // just above.
                        doc1.insertString(0,texts.toString(),null);
                        texts.setLength(0);
                        // The new document has no listener yet, so the old document's cached
                        // text is dropped here.
                        text = null;
                        if(doc1 instanceof ParagraphStyledDocument) {
                             ParagraphStyledDocument pdoc = (ParagraphStyledDocument) doc1;
                             pdoc.setContents();
                        }
                    } catch (BadLocationException ex) {
                       Logger.getLogger(TextResource.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    // set document properties
                    setDocumentProperties(doc);
                    // The caret goes to the start and the pane takes focus, so the file opens at
                    // its top.
                    getTextPane().setCaretPosition(0);
                    getTextPane().requestFocusInWindow();
    		}
    	});
    }

   /**
    * Method that saves the open document.
    * If no file associated to the document, save a new file.
    */     
    protected boolean saveFile() { 
     	// Returns false without writing when nothing changed. A null path is handed to the save-as
     	// dialog. An empty path, which clearDocument sets, or a missing or false "save" flag also
     	// returns false. Otherwise the text is written to the stored path.
     	Document doc = null;
                doc = getDocument();   
            // if the document has modifications
    	Boolean state = (Boolean)doc.getProperty("state");
    	if(!state) return false;        
       	String path = (String) doc.getProperty("path");
        // if the document has no path then saves a new file
        if(path == null) {     
                return saveAsFile();
         }
         if (path.length() == 0) {
                 return false;
     	 }
    	 // if can be saved
    	 Boolean save = (Boolean)doc.getProperty("save");
      	 if(save == null || !save) return false;        
       	 File file = new File(path);
         return saveFile(file,doc);
    }
   /**
    * Method to save a file setting a new file.
    */	
    protected boolean saveAsFile() {
   	// Shows a save dialog with a text filter. On approval it remembers the directory and delegates
   	// to saveResourceFile. A cancelled dialog, or a document whose "save" flag is not true,
   	// returns false.
   	Document doc = getDocument();
    	Boolean save = (Boolean)doc.getProperty("save");
    	if(save == null || !save) return false;
   	// get the save file dialog
    	JFileChooser jFileChooser = new JFileChooser();
    	FileFilters filters = new FileFilters();
    	String[] formatType = { "Text (*.txt)"};
    	String filterName = "Text (*.txt)";
    	filters.setFileFilters(formatType, filterName, jFileChooser);
    	jFileChooser.setDialogTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SAVE")); 
    	if(context) {
    	      // Context documents start in the context directory and other documents in the
    	      // general file directory.
    	      jFileChooser.setCurrentDirectory(new File(AppPreferences.contextDirectory));
    	} else {
    	       jFileChooser.setCurrentDirectory(new File(AppPreferences.fileDirectory));
    	}
    	String fs = (String)doc.getProperty("path");
    	// A document without a path preselects the tab name plus ".txt", for example "Notes.txt".
    	if(fs == null) fs = name+".txt";
   	jFileChooser.setSelectedFile(new File(fs));    	 
   	jFileChooser.repaint();
       	if(JFileChooser.APPROVE_OPTION==jFileChooser.showSaveDialog(this.topui)) {
    		File file = jFileChooser.getSelectedFile();
    		if(context) {
                        // For context documents the full chosen path is remembered as well as its
                        // directory.
                        AppPreferences.contextDirectory = file.getParent();
                        AppPreferences.contextPath = file.getPath();
                } else {
                	    AppPreferences.fileDirectory = file.getParent();
                }
    		return saveResourceFile(file);
     	} else {
    		return false;
    	}
    }

    /**
     * Rebinds the document to the chosen file. It replaces the old path in the loader list,
     * records the encoding, retitles the tab, stores the new base name and then writes the
     * content.
     */
    public boolean saveResourceFile(File file) {
    	   Document doc = getDocument();
    	   String oldpath = (String) doc.getProperty("path");
    	   String path = file.getPath();
     	   doc.putProperty("path",path);
    	   doc.putProperty("file", file);
    	   List docs = this.topui.getResourceLoader().getDocumentLoaderList();
    	   if( oldpath != null) {
    		   docs.remove(oldpath);
    	   }
   	   docs.add(path);
   	   this.topui.getResourceLoader().setEncoding(path, encoding);
           // The tab holding this pane is retitled with the new file name.
           String oname = (String)doc.getProperty("name");
    	   // For example "/tmp/out.txt" becomes "out".
    	   name = file.getName();
    	   int j = name.lastIndexOf(".");
    	   if(j != -1) name = name.substring(0, j);
           TabView tview = topui.getTabView();  
           JTabbedPane tabpane = tview.getTabbedPane();
           // The tab is retitled only when the document already had a name property. The tab is
           // located by this resource's scroll pane.
           if(oname != null) {
        	  int i = tabpane.indexOfComponent(scroll);
        	  if(i != -1) {
        	      tabpane.setTitleAt(i,name);
        	      tabpane.setToolTipTextAt(i,name);
        	  }
           }
           // The stored name drops the extension, as the tab title and the name of an opened file do.
           doc.putProperty("name", name);
  	   return saveFile(file,doc);    	
    }   
  /**
   * Method that loads and returns contents from a text file.
   */    
   public static String loadAsText(File file, String encoding) {
        // Reads the file through a character reader into a buffer that starts at 4096 chars. Any
        // IOException, including an unsupported encoding name, is logged and null is returned.
        FileInputStream fis = null;
        InputStreamReader reader = null;
        String s = null;
        try {
        	int bufferSize = 4096;
        	fis = new FileInputStream(file);
        	reader = new InputStreamReader(fis, encoding);        	
        	char[] buffer = new char[bufferSize];
        	int offset = 0; 
        	while (true) {
                      // how much of the buffer we haven't used yet:
                      int remain = buffer.length - offset;
                      // A full buffer is doubled and the chars read so far are copied over. For a
                      // 5000-char file the first read can fill 4096, the buffer then grows to
                      // 8192, and the next read returns the last 904 chars before -1 ends the
                      // loop.
                      if (remain <= 0) {
                             // reached end of buffer - resize it:
                             char[] newBuffer = new char[buffer.length * 2];
                             System.arraycopy(buffer, 0, newBuffer, 0, offset);
                             buffer = newBuffer;
                             remain = buffer.length - offset;
                      }
                      int numRead = reader.read(buffer, offset, remain);
                      if (numRead == -1)
                          break;
                      offset += numRead;
                }
                // Only the offset chars actually read go into the string.
                s = new String(buffer, 0, offset);         
     	} catch (IOException ex) {            
                   Logger.getLogger(TextResource.class.getName()).log(Level.SEVERE, null, ex);
     	} finally {
            try { if (fis != null) fis.close(); } catch (IOException ex) {
                  Logger.getLogger(TextResource.class.getName()).log(Level.SEVERE, null, ex);
             }
             try { if (reader != null) reader.close(); } catch (IOException ex) {
                  Logger.getLogger(TextResource.class.getName()).log(Level.SEVERE, null, ex);
             }
     	}
     	return s;

   }
   
 /**
  * Method that saves a file.
  */    
     public static void storeAsText(File tempFile, String text, String enc) {
	    
        // Writes text through a buffered writer in the given encoding. try-with-resources closes
        // both streams. Errors, including an unknown encoding, are logged and not rethrown.
        try (FileOutputStream out = new FileOutputStream(tempFile);
              BufferedWriter awriter = new BufferedWriter( new OutputStreamWriter(out, enc))) {
              awriter.write(text);
	} catch (IOException ex) {
	    Logger.getLogger(TextResource.class.getName()).log(Level.SEVERE, null, ex);
	}
    }
    
    /**
     * Encodes the whole text in memory and writes it through the file channel. Unsupported names
     * fall back to UTF-8, and unmappable chars become the encoder's replacement bytes.
     * IOExceptions are logged and rethrown, so callers can skip the delete and rename steps.
     */
    public void storeFile(File tempFile, String text, String enc) throws IOException {
                Charset charset;   
                
                FileOutputStream fos = null;
                if(Charset.isSupported(enc)) {
                    charset = Charset.forName(enc);
                } else {
                    charset = Charset.forName("UTF-8");
                }                
                CharsetEncoder encoder = charset.newEncoder();
                encoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
                encoder.onMalformedInput(CodingErrorAction.REPLACE);
                try {
                    fos = new FileOutputStream(tempFile);                
                    FileChannel fc = fos.getChannel(); 
                    CharBuffer cb = CharBuffer.wrap(text.toCharArray());
                    ByteBuffer bb = encoder.encode(cb);
                    fc.write(bb);
	            fos.close();
                } catch( IOException ex) {
            	     Logger.getLogger(TextResource.class.getName()).log(Level.SEVERE, null, ex);
            	     throw ex;
                } finally {   
                      try { if (fos != null) fos.close(); } catch (IOException ex) {
                             Logger.getLogger(TextResource.class.getName()).log(Level.SEVERE, null, ex);
                      }  
                }              
    }    
    
   /**
    *	Method for saving a text file of the document.
    */    
	public void saveText(File file, String text, String enc) {
    	// Any IOException from temp-file creation or storeFile is only logged. No result reaches
    	// the caller.
    	try {		
            // Same temporary-file-then-rename sequence as saveFile; a failed rename is shown in
            // the status bar.
            File tempFile = File.createTempFile("Exp",file.getName(),file.getParentFile());
    	    storeFile(tempFile,text,enc);
    	    if (file.exists()) file.delete();
    	    if (!tempFile.renameTo(file)) {
    		     topui.getMainStatusBar().setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CANNOT RENAME FILE"));
    	    }
    	} catch (IOException ex) {
    	    	Logger.getLogger(TextResource.class.getName()).log(Level.SEVERE, null, ex);
    	}
    }

	
   /**
    * Method that saves a file from a Document.
    */     
    public boolean saveFile(File file, Document doc) {
    	// Writes the whole document in the resource's encoding, not a per-document one, and
    	// returns true only when the temp file has been renamed onto the target.
    	String[] texts = null;
    	try {
    	      String text  = doc.getText(0, doc.getLength());    	 
    	      // The temporary name is "Backup", then a generated part, then the target's name, in
    	      // the same directory as the target.
    	      File tempFile = File.createTempFile("Backup", file.getName(), file.getParentFile());
              storeFile(tempFile,text, encoding);
    	      // The text is first written to a temporary file in the same directory, and the
    	      // target is deleted and replaced only after that write succeeded.
    	      if (file.exists()) file.delete();
    	      // The modified flag is cleared only when the rename succeeds; a failed rename returns
    	      // false, leaves the document marked modified and shows a status message.
    	      if (tempFile.renameTo(file)) {
        	   // The document counts as saved until the next edit, when the listeners set "state"
        	   // back to true.
        	   Boolean state = false;
        	   doc.putProperty("state", state);
        	   return true;
     	      } else {
    		   JLabel statusBar = topui.getMainStatusBar();
    		   statusBar.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CANNOT RENAME FILE")); 
        	   return false;
    	      }
    	} catch (IOException e) {
    		   e.printStackTrace();
        	   // Both failure kinds show the same status message and fall through to return false.
        	   JLabel statusBar = topui.getMainStatusBar();
        	   statusBar.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ERROR SAVING FILE"));
    	} catch(BadLocationException e){
    		   e.printStackTrace();
    		   JLabel statusBar = topui.getMainStatusBar();
    		   statusBar.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ERROR SAVING FILE"));
    	}
    	return false;
    } 	

  /**
   * Method that test if it is ok to close a document.
   */     
     private boolean okToAbandon() {
              // Read-only panes and unmodified documents can always be closed. Context documents
              // are saved silently when they have a path and are discarded otherwise. Anything
              // else asks Yes/No. Yes saves: document notes always return true, files return the
              // save result. No returns true, and dismissing the dialog returns false.
              if((textPane != null) && !textPane.isEditable() )  return true;
              Document doc = getDocument();
    	      // if the document has modifications - test
    	      Boolean state = (Boolean)doc.getProperty("state");
	      if(!state) return true;
              if(context) {
                    String path = (String)doc.getProperty("path");
	                if(path == null) return true;
                    return saveFile();
               }
              // the document has some changes
              String title = name;
              // An empty or missing tab name is replaced by a fixed title for the dialog.
              if(title == null || title.length() == 0) {
                  title = "CafeTran document";
              }
	      int value = JOptionPane.showConfirmDialog(topui,ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SAVE CHANGES IN THE DOCUMENT?"), title,JOptionPane.YES_NO_OPTION);
	  
	      switch (value) {
	              case JOptionPane.YES_OPTION: if(isDocumentNote()) {
                                    // similar than save file
                                    saveDocumentNote();
                                    return true;
                          }
                    return saveFile();
	             case JOptionPane.NO_OPTION: return true;
	             // Closing the dialog returns CLOSED_OPTION, which reaches here and keeps the tab
	             // open.
	             default: return false;
 	      }
    }
     
  /**
   * Methods to get the current document and text pane.
   */           
    public Document getDocument() {
   	 // Requires that a pane has been created. It returns whatever document the pane shows at the
   	 // moment.
   	 return textPane.getDocument();
    }
    
    public JTextPane getTextPane() {
   	return textPane;
    }
     
  /**
   * Methods to clear a document by removing all content from it. 
   */         
    public void clearDocument(String n) {
           // Empties the document first, so the remove listener's true is overwritten by the false
           // set below. The empty path makes saveFile refuse to write until save-as assigns a
           // file.
           Document doc = getDocument();
           if (doc.getLength() > 0) {
    	       try {
    		     doc.remove(0,doc.getLength());
    	       } catch (BadLocationException ex) {
    		     Logger.getLogger(ResourceView.class.getName()).log(Level.SEVERE, null, ex);
    	       }
           }
    	 Boolean state  = false;
    	 doc.putProperty("state", state);    
    	 doc.putProperty("path","");
    	 doc.putProperty("file", null);
    	 doc.putProperty("name",n);
         // The tab is found by the old name before the name field changes to n.
         boolean b = this.topui.getTabView().selectTab(name);
         if(b)  topui.getTabView().setCurrentName(n);
    	 name = n;
    }
     
    public void newDocument(String name) {
    	         createEditorTab(name);
    }
    
    public void newHTMLDocument(String name) {
             createHTMLEditorTab(name);
    }

    @Override
    public void newResource() {
      	     // Opens a blank editable tab whose title comes from the bundle key "NEW".
      	     createEditorTab(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NEW"));        
    }
    
    @Override    
    public void openResource() {       
    }
    
    /**
     * Writes the note text into the header of the first file of the project's XLIFF. It does
     * nothing when the note is unmodified, empty or unreadable, when no project is open, or when
     * the XLIFF lacks the flag tested below.
     */
    public void saveDocumentNote() { 
          Document doc = getDocument();
          // if the document has changes then proceeds saving it
          Boolean state = (Boolean) doc.getProperty("state");
          if(!state) {
              return;
          }   	  
    	  String s;
    	  try {
    		  s = doc.getText(0, doc.getLength());
    	  } catch (BadLocationException ex) { 
    		  Logger.getLogger(TextResource.class.getName()).log(Level.SEVERE, null, ex);
    		  s = null;
    	  }
    	  if(s != null && s.length() > 0) {
    	        Project p = topui.getProjectView().getProject();   	       	        	  
    		if(p != null) {
    		      XLIFF xliff = p.getXLIFF();
                      if(xliff != null && xliff.isCafeTranXLIFF) {
                           XliffFile xliffFile =  xliff.getFile(0);
                           if(xliffFile != null) {
                                 xliffFile.setHeaderNote(s);
                                 // file has been saved
                                 state = false;
                                 doc.putProperty("state", state);                                
                                 // A closed project is marked open for the duration of
                                 // saveProject(false) and marked closed again afterwards.
                                 if(p.isClosed()) {
                                       p.setClosed(false);
                                       p.saveProject(false);
                                       p.setClosed(true);
                                 }
                           }
                      }
             }
          }
    }

    @Override
    public void saveAsResource() {
    	      // The dialog is shown from a task queued on the event dispatch thread, not from
    	      // inside the current event.
    	      SwingUtilities.invokeLater(new Runnable() {
                    @Override
         	    public void run() {
                          saveAsFile();
        	    }
    	      });
    }
    
    @Override
    public void saveResource() {
    	      SwingUtilities.invokeLater(new Runnable() {
                    @Override
        	    public void run() {
                           // Notes are stored in the XLIFF header. Other documents go to their
                           // file.
                           if(isDocumentNote()) {
                                  saveDocumentNote();
                           } else {
                                 saveFile();
                           }
        	    }
    	      });
    }

    @Override
    public void closeResource() {
    	    // Nothing happens when the user keeps the tab. Otherwise the path leaves the loader
    	    // list, the pane is hidden, any statistics viewer is closed, the tab is removed and a
    	    // context resource is released.
    	    if(!okToAbandon()) return;
    	    Object o = getDocument().getProperty("path");
            if(o != null) {
                  String path = o.toString();
    	          List docs = this.topui.getResourceLoader().getDocumentLoaderList();
    	          docs.remove(path);
            }
    	    if(textPane != null) {
    	          textPane.setVisible(false);
    	    }
            if(statistics) {
                  StatisticsView sv = this.topui.getStatisticsView();
                  sv.closeHTMLViewer();
            }
    	    TabView tview = topui.getTabView();
    	    // The tab holding this pane is closed, whatever name another tab shares with it.
    	    int i = tview.getTabbedPane().indexOfComponent(scroll);
    	    if(i != -1) {
    	          // The tab is selected first because removeCurrentTab removes the selected tab.
    	          tview.getTabbedPane().setSelectedIndex(i);
    	          tview.removeCurrentTab();
    	    } else {
    	          // When the scroll pane is not found among the tabs, removal falls back to the
    	          // tab name.
    	          tview.removeTab(name);
    	    }
            if(context) {
                    topui.getResourceView().closeContextResource();
            }
    }

    @Override    
    public void printResource() {
    	    // Without desktop print support, a message is shown and the main view prints the text
    	    // component instead.
    	    if(!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.PRINT)) {
    	         JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DOCUMENT PRINT ACTION IS NOT SUPPORTED ON YOUR SYSTEM."),ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SYSTEM INFORMATION"),JOptionPane.INFORMATION_MESSAGE);
  		 topui.printTextComponent();
                 return;
             }
             Document doc = getDocument();
             File file = (File) doc.getProperty("file");
             // Any dot in the full path qualifies, so "/home/a.b/notes" goes to the desktop print
             // action. No file, or a desktop print failure, falls back to printing the text
             // component.
             if(file != null && file.toString().indexOf('.') != -1) {
		     Desktop desktop = Desktop.getDesktop();
	             try {
	                   desktop.print(file);
	             } catch (IOException ex) {
                           topui.printTextComponent();
         	     }
             } else {
                topui.printTextComponent();
             }
     }

   /**
    * Method that calls the UndoManager for the next action.
    */            
    @Override
    public void nextResource() {
           // Redo is taken from the handler stored on the current document. The field is
           // reassigned too, so the Ctrl+Z/Ctrl+Y actions use the same handler.
           Document doc = getDocument();
           undoHandler = (MyUndoListener) doc.getProperty("undohandler");
           if(undoHandler != null) {
    	          undoHandler.redoAction();
           }
    }
  /**
   * Method that calls the UndoManager for the previous action.
   */    
    @Override
    public void previousResource() { 
           // Undo is taken from the current document's stored handler, as in nextResource.
           Document doc = getDocument();
           undoHandler = (MyUndoListener) doc.getProperty("undohandler");
           if(undoHandler != null) {
    	          undoHandler.undoAction();
           }
     }


    @Override
    public void plusResource() {
    	     //get the old font
             Font font = textPane.getFont();
             //increase font size
             float size= font.getSize()+1;
             // The new size is one point up, for example 12 becomes 13.0f. It is applied to the
             // pane font and then merged into every character run below.
             font = font.deriveFont(size);
             //set the new font to the editor
             textPane.setFont(font);
             //get the input attributes
             MutableAttributeSet attr = textPane.getInputAttributes();
             //set new font family
             StyleConstants.setFontFamily(attr, font.getFamily());
             //set new font size
             StyleConstants.setFontSize(attr, font.getSize());
             //get the text and set the new attributes
             StyledDocument doc=textPane.getStyledDocument();
             // With replace=false, the family and size are merged into the existing attributes of
             // every character. The resulting attribute change does not mark the document
             // modified.
             doc.setCharacterAttributes(0, doc.getLength(), attr, false);         
    }

    @Override
    public void minusResource() {
    	     //get the old font
             Font font = textPane.getFont();
             //decrease font size
             float size= font.getSize()-1;
             // The new size is one point down, for example 12 becomes 11.0f, applied the same way
             // as in plusResource.
             font = font.deriveFont(size);
             //set the new font to the editor
             textPane.setFont(font);
             //get the input attributes
             MutableAttributeSet attr = textPane.getInputAttributes();
             //set new font family
             StyleConstants.setFontFamily(attr, font.getFamily());
             //set new font size
             StyleConstants.setFontSize(attr, font.getSize());
             //get the text and set the new attributes
             StyledDocument doc=textPane.getStyledDocument();
             doc.setCharacterAttributes(0, doc.getLength(), attr, false);
    }
     /**
      * Method that searches the document for a regular expression, optionally replacing the matches. 
      */
    @Override
	public void search(final String m, final String r) {
		// Statistics views are not searched. The search string is prepared by the resource view,
		// and -1 tells lookUpText to start at the caret.
		if(!statistics) {
                    String s = topui.getResourceView().prepareSearchString(m);
                    lookUpText(s,r,-1);
                }
	}
	/**
	 * Method that stops loading and searching.
	 */	
    @Override
	public void stopSearch() {
		if(worker != null) worker.interrupt();
    }
    
 // Set the caret in the text editor and selects the matched word.
	private void lookUpText(final String m, final String r, final int pos) {
		// The whole search runs as one task on the event dispatch thread, so document reads and
		// selection changes stay on that thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JTextComponent jt = textPane;
				if(jt != null) {
				    Document doc = jt.getDocument();
					String text = null;
					try {
						text = doc.getText(0, doc.getLength());
					} catch (Exception e) {}
					
					try {
					    Pattern p;
					    // Case sensitivity follows the user's search preference.
					    if(AppPreferences.searchCase) {
					    	 p = Pattern.compile(m);
					    } else {
					    	 p = Pattern.compile(m, Pattern.CASE_INSENSITIVE);
					    }
					    Matcher ma = p.matcher(text);
					    int i;
					    // -1 means search from the caret. The restart after "not found" passes 0
					    // to search from the start.
					    if(pos != -1) {
					    	i = pos;
					    } else {
				    	   i = jt.getCaretPosition();
					    }
					    // find(i) resets the matcher and looks for the first match at or after
					    // offset i.
					    if(ma.find(i)) {
					    	 if(r != null) {
					    		   int o = JOptionPane.showConfirmDialog(topui,ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("REPLACE ALL?"), ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("FIND AND REPLACE"),JOptionPane.YES_NO_OPTION);
					    		   if(o == JOptionPane.YES_OPTION) {
					    			   StringBuffer sb = new StringBuffer();
					    			   // Every match from the first one found onward is replaced,
					    			   // and text before it is copied unchanged. For example, with
					    			   // "a1 a2 a3", the caret at 3, the pattern a\d and r = "X",
					    			   // the result is "a1 X X". In r, $ and backslash have their
					    			   // replacement meaning.
					    			   do {
					                            ma.appendReplacement(sb, r);
					    			   } while(ma.find());
					                   if (sb.length() > 0) {
					                          ma.appendTail(sb);
					                          // Replacing the whole text fires the listeners,
					                          // which marks the document modified. The caret then
					                          // goes back to the start offset.
					                          jt.setText(sb.toString());
					                          jt.setCaretPosition(i);
									          jt.requestFocus();
					                    }					                   
					    		   } else {
					                     // A single replacement inserts r literally through
					                     // replaceSelection and then selects the inserted text.
					                     // ma.start() still gives the old offset because the
					                     // matcher works on the text read before the edit.
					                     jt.setRequestFocusEnabled(false);
					                     jt.setSelectionStart(ma.start());
					                     jt.setSelectionEnd(ma.end());
					                     jt.replaceSelection(r);
					                     jt.setSelectionStart(ma.start());
					                     jt.setSelectionEnd(ma.start()+r.length());
					                     jt.setRequestFocusEnabled(true);
					                     jt.requestFocus();
						             }
					    	} else {
					    		     // Plain find only selects the match and moves focus to the
					    		     // pane.
					    		     jt.setRequestFocusEnabled(false);
					    		     jt.setSelectionStart(ma.start());
					    		     jt.setSelectionEnd(ma.end());
					    		     jt.setRequestFocusEnabled(true);
					    		     jt.requestFocus();
					    	}
					    } else {
					    	      // With no match from the start offset, the user may restart from
					    	      // offset 0. The restart is queued as a new task on the event
					    	      // dispatch thread.
					    	      int o = JOptionPane.showConfirmDialog(topui,ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NOT FOUND. CONTINUE FROM THE START?"), ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("FIND AND REPLACE"),JOptionPane.YES_NO_OPTION);
					              if(o == JOptionPane.YES_OPTION) {
					            	   lookUpText(m,r,0);
								       jt.repaint();
					              }
					    }
					} catch(Exception e) { e.printStackTrace(); }
					  // codes and characters
					  if(m.startsWith(">") && m.startsWith(">fca=")) {
						  AppPreferences.fca = m.substring(m.indexOf("=") + 1);
						  if(AppPreferences.fca.indexOf("newline") != -1) AppPreferences.fca = AppPreferences.fca.replaceAll("newline","\n");
					  }
				} // end if
			} // end run
		});
	}
    
    // return full path of the document
    @Override
    public String getLocation() {
            // Returns the document's "path" property, or null when no pane exists yet or no path
            // is set.
            String href = null;
            if(textPane != null) {
                  Document doc = textPane.getDocument();
                  href = (String)doc.getProperty("path");
            }
            return href;
    }
   
}
