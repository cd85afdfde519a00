/*
 * Shows a modal dialog for entering a key and a value in two editable combo boxes, and leaves the
 * result in selectedKey and selectedValue. The optional map links each key to a String array:
 * element 0 is status text and the later elements are suggested values. Choosing a known key shows
 * its status and rebuilds the value list, keeping the value already entered. OK trims and checks
 * the key and reports failures in the status label. Cancel clears selectedKey and closes. setKey
 * and setValue only prefill the editors.
 */
package unnamed;

import java.awt.Dialog;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JDialog;

final public class KeyValueDialog extends JDialog {

	/**
	 * Null means no pair was accepted. Cancel and every validation error reset it, and it is set
	 * only together with selectedValue when OK succeeds.
	 */
	String selectedKey = null;
	String selectedValue = null;
	
	/**
	 * Untyped map from key to String[]: element 0 is status text and elements from index 1 on are
	 * value suggestions. It may be null, in which case no key list or status is offered.
	 */
	private Map keyValues = null;
	/**
	 * When false the key box gets no items from the map, but a typed key that is in the map can
	 * still fill the value list through the key box listener.
	 */
	private boolean useKeyList = true;
	
    public KeyValueDialog(Dialog parent, String title, Map keyValues, boolean useKeyList){       
		super(parent, title, true);
		
        initComponents();
        
        this.keyValues = keyValues;        
        this.useKeyList = useKeyList;
        
        // Runs after the fields are assigned, because it reads keyValues and useKeyList.
        populateKeys();            
        // Replaces the packed size from initComponents, after which the dialog is centered
        // relative to its parent.
        setSize(400, 200);
        
        DialogCentering.center(parent, this);
        
    }
    
    private void populateKeys(){
    	// Both labels get the same help-page listener. They are wired before the early return, so
    	// they work even when no key list is built.
    	keyLabel.addMouseListener(new HyperlinkListener(keyLabel,
				1, AppConstants.HOME_PAGE
						+ "kb/entry/52"));
    	
    	valueLabel.addMouseListener(new HyperlinkListener(valueLabel,
				1, AppConstants.HOME_PAGE
						+ "kb/entry/52"));
    	
    	
    	if(!useKeyList || keyValues == null) {
    		return;
    	}
    	
    	// The blank first entry, selected at the end, lets the box start with no key; choosing it
    	// again clears the status through the key box listener.
    	keyBox.addItem("");
    	// Keys appear in the map's iteration order, so their order depends on the Map
    	// implementation passed in.
    	Iterator iter = keyValues.keySet().iterator();
    	while(iter.hasNext()){
    		keyBox.addItem(iter.next());
    	}
    		
    	keyBox.setSelectedItem("");    	
    }
    
    /**
     * setKey only writes the editor text, so the value list is not rebuilt here; the status is
     * still updated from element 0.
     */
    public void setKey(String key){
    	keyBox.getEditor().setItem(key);    	
    	String values[];
    	if(key != null && keyValues != null && keyValues.get(key) != null){
    		if((values = (String[])keyValues.get(key)) !=null && values.length > 0){
    			setStatus(values[0]);    			
    		}     		     		     		
    	}    		
    }
    
    public void setValue(String value){
    	valueBox.getEditor().setItem(value);    	    	
    }
    
    
    /**
     * Clearing selectedKey means a failed OK never leaves an earlier pair behind. The warning
     * color is put on the editor component because the box is editable and the user types into
     * that editor.
     */
    private void showError(String msg){
    	selectedKey = null;    	
    	keyBox.getEditor().getEditorComponent().setBackground(AppConstants.warningColor);
    	statusLabel.setText(MessageTranslator.translate("Error") + ": " + msg);
    }
    
    private void setStatus(String status){    	
    	statusLabel.setText(status); 
    }

    private void initComponents() {//GEN-BEGIN:initComponents

		// Lets the anonymous listeners refer to the dialog, since inside them this names the
		// listener.
		final KeyValueDialog self = this;
		
        buttonPanel = new javax.swing.JPanel();
        okButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();
        formPanel = new javax.swing.JPanel();
        valueLabel = new javax.swing.JLabel();
        valueBox = new javax.swing.JComboBox();
        keyLabel = new javax.swing.JLabel();
        keyBox = new javax.swing.JComboBox();
        statusLabel = new javax.swing.JLabel();

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        
        ResourceBundle rb = ResourceBundle.getBundle("resources/bundle/strings");
        
        okButton.setText(rb.getString("ok"));
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
            	// Reads the editor items rather than the selected items, so the text currently
            	// typed is what gets checked.
            	String key = (String) keyBox.getEditor().getItem();            	
            	String value = (String) valueBox.getEditor().getItem();
            	if(key == null || key.trim().equals("")){
            		showError(MessageTranslator.translate("Key cannot be empty"));            		
            	}else if(key.trim().indexOf(" ") >= 0){
            		showError(MessageTranslator.translate("Space is not allowed in key"));  
            	}else{
            		key = key.trim();
            		value = value.trim();
            		
            		selectedKey = key;
            		selectedValue = value;            		
            		
            		self.dispose();            		
            	}                
            	
            }
        });

        buttonPanel.add(okButton);
        
        cancelButton.setText(rb.getString("cancel"));
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                selectedKey = null;
                self.dispose();
            }
        });

        buttonPanel.add(cancelButton);

        getContentPane().add(buttonPanel, java.awt.BorderLayout.SOUTH);

        formPanel.setLayout(new java.awt.GridBagLayout());

        valueLabel.setForeground(java.awt.Color.blue);
        valueLabel.setText(rb.getString("Value"));
        java.awt.GridBagConstraints gridBagConstraints;
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 9);
        formPanel.add(valueLabel, gridBagConstraints);

        valueBox.setEditable(true);
        valueBox.setPreferredSize(new java.awt.Dimension(200, 22));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        formPanel.add(valueBox, gridBagConstraints);

        keyLabel.setForeground(java.awt.Color.blue);
        keyLabel.setText(rb.getString("Key"));
        gridBagConstraints = new java.awt.GridBagConstraints();
        // No gridx or gridy is set, so by relative placement the key label and then the key box
        // fall into row 0. The value row is 1, and the status label below takes row 2 across both
        // columns.
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 9);
        formPanel.add(keyLabel, gridBagConstraints);

        keyBox.setEditable(true);
        keyBox.setPreferredSize(new java.awt.Dimension(200, 22));
        keyBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                String key = (String) keyBox.getSelectedItem();
                if(key == null || key.trim().equals("")){
                	setStatus("");
                	return;
                }
                
                // A key that is not in the map leaves both the status and the value list as they
                // were.
                if(keyValues == null || keyValues.get(key) == null){
                	return;
                }
                
                // The value on display is saved before the list is rebuilt so it is not lost; when
                // nothing is selected, the editor text is used.
                String newValue = (String)valueBox.getSelectedItem();
                if(newValue == null){
                	newValue = (String) valueBox.getEditor().getItem();
                }
                String []values = null;
                if((values = (String[])keyValues.get(key)) ==null || values.length <= 0){
                	return;            	
                }            
                // Example: for values {"Port number", "21", "22"} the status shows "Port number"
                // and the value box is rebuilt as "", "21", "22".
                setStatus(values[0]);
                                       
                if(valueBox.getItemCount() > 0){
                	valueBox.removeAllItems();
                }
                valueBox.addItem("");
                
                for(int i = 1; i < values.length; i ++){            
                	valueBox.addItem(values[i]);
                }
                
                // Because the box is editable, setSelectedItem puts the saved value back even when
                // it is not among the new suggestions.
                if(newValue != null)
                	valueBox.setSelectedItem(newValue);
            }
        });

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        formPanel.add(keyBox, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(6, 6, 6, 6);
        formPanel.add(statusLabel, gridBagConstraints);

        getContentPane().add(formPanel, java.awt.BorderLayout.CENTER);

        pack();
    }//GEN-END:initComponents

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton cancelButton;
    private javax.swing.JPanel buttonPanel;
    private javax.swing.JButton okButton;
    private javax.swing.JPanel formPanel;
    private javax.swing.JComboBox valueBox;
    private javax.swing.JComboBox keyBox;
    private javax.swing.JLabel keyLabel;
    private javax.swing.JLabel statusLabel;
    private javax.swing.JLabel valueLabel;
    // End of variables declaration//GEN-END:variables

}
