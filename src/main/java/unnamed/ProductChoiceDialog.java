/*
 * Shows a modal choice among two evaluation editions and a free edition, and leaves the choice in
 * the public result field as one of the constants declared here. The constructor builds the
 * widgets, replaces their placeholder texts with translated strings and makes the compare label a
 * link to a feature page. The three radio buttons share one ButtonGroup with the enterprise option
 * preselected. Next maps the selected button to a result code and disposes the dialog. Closing the
 * window any other way keeps the default CANCELED.
 */
package unnamed;

import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JFrame;

final public class ProductChoiceDialog extends JDialog {

	/**
	 * Result codes stored in result: distinct ints 0 to 3, with CANCELED as the value kept when
	 * Next is never pressed.
	 */
	public final static int EVALUATE_PRO = 0;

	public final static int EVALUATE_ENTERPRISE = 1;

	public final static int FOUNDATION_LICENSE = 2;

	public final static int CANCELED = 3;

	/**
	 * Written only by the Next handler; since the dialog is modal, the code that opened it can
	 * read the choice once it closes.
	 */
	public int result = CANCELED;

	/** Creates new form ProductChoiceDialog */
	public ProductChoiceDialog(JFrame parent) {

		super(parent, MessageTranslator.translate("Choose Product"), true);

		// Must precede the setText calls, which replace placeholder texts such as "jLabel1" that
		// initComponents assigns.
		initComponents();

		titleLabel.setText(MessageTranslator.translate("Choose Product"));
		finishedLabel.setText(MessageTranslator.translate("Finished"));

		// Overwrites the bundle text given to the button in initComponents with the translated
		// label followed by an arrow.
		nextButton.setText(MessageTranslator.translate("Next") + " >");

		chooseLabel.setText(MessageTranslator
				.translate("Please choose the product for you")
				+ ":");
		enterpriseRadio
				.setText(MessageTranslator
						.translate("Evaluate CrossFTP Enterprise (turn back to free CrossFTP after 30 days)"));
		proRadio
				.setText(MessageTranslator
						.translate("Evaluate CrossFTP Pro (turn back to free CrossFTP after 30 days)"));
		freeRadio.setText(MessageTranslator.translate("Use free CrossFTP"));

		// Clicks on the compare label are handled by HyperlinkListener, which is given the feature
		// page address.
		compareLabel.addMouseListener(new HyperlinkListener(compareLabel,
				1, AppConstants.FEATURE_PAGE));

		// Replaces the size from pack() before the dialog is centered.
		setSize(500, 330);
		DialogCentering.center(this);

	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
    // <editor-fold defaultstate="collapsed" desc=" Generated Code ">//GEN-BEGIN:initComponents
    private void initComponents() {//GEN-BEGIN:initComponents
        productGroup = new javax.swing.ButtonGroup();
        topPanel = new javax.swing.JPanel();
        titleLabel = new javax.swing.JLabel();
        arrowLabel = new javax.swing.JLabel();
        finishedLabel = new javax.swing.JLabel();
        bottomPanel = new javax.swing.JPanel();
        compareLabel = new javax.swing.JLabel();
        nextButton = new javax.swing.JButton();
        centerPanel = new javax.swing.JPanel();
        proRadio = new javax.swing.JRadioButton();
        chooseLabel = new javax.swing.JLabel();
        freeRadio = new javax.swing.JRadioButton();
        enterpriseRadio = new javax.swing.JRadioButton();

        // Disposing on close skips the Next handler, so result stays CANCELED.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        topPanel.setBackground(java.awt.Color.white);
        titleLabel.setFont(new java.awt.Font("Lucida Grande", 1, 13));
        titleLabel.setText("jLabel3");
        topPanel.add(titleLabel);

        arrowLabel.setText(">");
        topPanel.add(arrowLabel);

        finishedLabel.setText("jLabel5");
        topPanel.add(finishedLabel);

        getContentPane().add(topPanel, java.awt.BorderLayout.NORTH);

        compareLabel.setForeground(java.awt.Color.blue);
        ResourceBundle rb = ResourceBundle.getBundle("resources/bundle/strings");
        compareLabel.setText(rb.getString("Compare_Features"));
        bottomPanel.add(compareLabel);

        nextButton.setText(rb.getString("Next"));
        nextButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // Any state other than pro or enterprise, which means the free option, maps to
                // FOUNDATION_LICENSE. Pressing Next without changing anything yields
                // EVALUATE_ENTERPRISE, since that button starts selected.
                if(proRadio.isSelected())
                            		result = ProductChoiceDialog.EVALUATE_PRO;
                            	else if(enterpriseRadio.isSelected())
                            		result = ProductChoiceDialog.EVALUATE_ENTERPRISE;
                            	else                            	
                            		result = ProductChoiceDialog.FOUNDATION_LICENSE;
                            	
                            	dispose();
            }
        });
        bottomPanel.add(nextButton);

        getContentPane().add(bottomPanel, java.awt.BorderLayout.SOUTH);

        centerPanel.setLayout(new java.awt.GridBagLayout());

        productGroup.add(proRadio);
        proRadio.setText("jRadioButton1");
        java.awt.GridBagConstraints gridBagConstraints;
        // Rows are set explicitly: the prompt label takes row 0 by default relative placement,
        // enterprise row 1, pro row 2 and free row 3. The screen order therefore differs from the
        // order in which they are created here.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(6, 3, 6, 3);
        centerPanel.add(proRadio, gridBagConstraints);

        chooseLabel.setText("jLabel1");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(6, 3, 6, 3);
        centerPanel.add(chooseLabel, gridBagConstraints);

        productGroup.add(freeRadio);
        freeRadio.setText("jRadioButton1");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(6, 3, 6, 3);
        centerPanel.add(freeRadio, gridBagConstraints);

        productGroup.add(enterpriseRadio);
        // Preselecting enterprise means one button is selected from the start, so the else branch
        // of the Next handler is reached only when free is chosen.
        enterpriseRadio.setSelected(true);
        enterpriseRadio.setText("jRadioButton1");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(6, 3, 6, 3);
        centerPanel.add(enterpriseRadio, gridBagConstraints);

        getContentPane().add(centerPanel, java.awt.BorderLayout.CENTER);

        pack();
    }//GEN-END:initComponents

	// Variables declaration - do not modify//GEN-BEGIN:variables
	private javax.swing.JLabel arrowLabel;

	private javax.swing.JPanel bottomPanel;

	private javax.swing.JPanel centerPanel;

	private javax.swing.JLabel chooseLabel;

	private javax.swing.JLabel compareLabel;

	private javax.swing.JRadioButton enterpriseRadio;

	private javax.swing.JLabel finishedLabel;

	private javax.swing.JRadioButton freeRadio;

	private javax.swing.JButton nextButton;

	private javax.swing.JRadioButton proRadio;

	/**
	 * Holds all three radio buttons, so selecting one deselects the others.
	 */
	private javax.swing.ButtonGroup productGroup;

	private javax.swing.JPanel topPanel;

	private javax.swing.JLabel titleLabel;
	// End of variables declaration//GEN-END:variables

}
