/*
 * Shows a modal form that collects a name and an email address, and records in the public accepted
 * flag whether the user submitted valid input. The constructor builds the widgets through
 * initComponents, then replaces header and button texts with translated ones, sizes the dialog and
 * centers it. Submit checks the name first and the email second. A failing field is colored with
 * the warning color and the dialog stays open; only when both checks pass does it set accepted and
 * dispose. Cancel and the window close button dispose without touching accepted, so it stays
 * false.
 */
package unnamed;

import java.awt.Color;
import java.util.ResourceBundle;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.swing.JDialog;
import javax.swing.JFrame;

final public class EvaluationLicenseDialog extends JDialog {

	/**
	 * Stays false unless Submit passes both field checks. Because the dialog is modal, code that
	 * showed it can read this flag, and the public nameField and emailField, once setVisible
	 * returns.
	 */
	public boolean accepted = false;
	
	/** Creates new form EvaluationLicenseDialog */
	public EvaluationLicenseDialog(JFrame parent) {

		// The third argument makes the dialog modal, so the caller blocks until the dialog is
		// disposed.
		super(parent, MessageTranslator.translate("Evaluation License"), true);

		// Must run before the setText calls below, because the labels and button are only created
		// inside it; the texts it assigns are placeholders or bundle strings that these lines then
		// overwrite.
		initComponents();

		titleLabel.setText(MessageTranslator.translate("Choose Product"));
		finishedLabel.setText(MessageTranslator.translate("Finished"));

		// Overwrites the bundle text given to the button in initComponents with the translated
		// label followed by an arrow.
		submitButton.setText(MessageTranslator.translate("Submit") + " >");

		// Replaces the size computed by pack() at the end of initComponents; centering comes next,
		// once this final size is in place.
		setSize(480, 330);
		DialogCentering.center(this);

	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
    // <editor-fold defaultstate="collapsed" desc=" Generated Code ">//GEN-BEGIN:initComponents
    private void initComponents() {//GEN-BEGIN:initComponents
        headerPanel = new javax.swing.JPanel();
        titleLabel = new javax.swing.JLabel();
        arrowLabel = new javax.swing.JLabel();
        finishedLabel = new javax.swing.JLabel();
        buttonPanel = new javax.swing.JPanel();
        cancelButton = new javax.swing.JButton();
        submitButton = new javax.swing.JButton();
        contentPanel = new javax.swing.JPanel();
        formPanel = new javax.swing.JPanel();
        nameLabel = new javax.swing.JLabel();
        nameField = new javax.swing.JTextField();
        emailLabel = new javax.swing.JLabel();
        emailField = new javax.swing.JTextField();
        licensePanel = new javax.swing.JPanel();
        licenseText = new DescriptionTextArea();
        licenseTitle = new javax.swing.JLabel();

        // Disposing on close skips the submit handler, so closing the window leaves accepted
        // false, the same as Cancel.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        headerPanel.setBackground(java.awt.Color.white);
        titleLabel.setText("jLabel3");
        headerPanel.add(titleLabel);

        arrowLabel.setText(">");
        headerPanel.add(arrowLabel);

        // Style 1 is Font.BOLD.
        finishedLabel.setFont(new java.awt.Font("Lucida Grande", 1, 13));
        finishedLabel.setText("jLabel5");
        headerPanel.add(finishedLabel);

        getContentPane().add(headerPanel, java.awt.BorderLayout.PAGE_START);

        // Button and field labels come from this bundle, while the header texts set in the
        // constructor go through MessageTranslator.
        ResourceBundle rb = ResourceBundle.getBundle("resources/bundle/strings");
        cancelButton.setText(rb.getString("cancel"));
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                dispose();
            }
        });

        buttonPanel.add(cancelButton);

        submitButton.setText(rb.getString("Submit"));
        submitButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // Example: a name of three spaces trims to the empty string, so the name field
                // turns to the warning color and the handler returns with the dialog open and the
                // email not yet checked.
                String text = nameField.getText().trim();
                        	if(text.equals("")){
                        		nameField.setBackground(AppConstants.warningColor);
                        		return;
                        	}else {
                        		// Resetting to white clears a warning left by an earlier failed
                        		// attempt.
                        		nameField.setBackground(Color.WHITE);
                        	}
                        	
                        	text = emailField.getText().trim();                        	
                        	// An empty email is rejected here without being parsed; any other text
                        	// must pass isValidEmail.
                        	if(text.equals("") || !isValidEmail(text)){
                        		emailField.setBackground(AppConstants.warningColor);
                        		return;
                        	}                        	
                        	emailField.setBackground(Color.WHITE);
                        	
                        	// Set only on this path, after both checks succeed, and before dispose
                        	// so the value is already in place when the modal call returns.
                        	accepted = true;
                        	dispose();
            }
        });

        buttonPanel.add(submitButton);

        getContentPane().add(buttonPanel, java.awt.BorderLayout.PAGE_END);

        contentPanel.setLayout(new java.awt.BorderLayout());

        formPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(6, 6, 6, 6));
        // Labels sit in column 0 anchored east and fields in column 1 filling horizontally, with
        // the name in row 1 and the email in row 2.
        formPanel.setLayout(new java.awt.GridBagLayout());

        nameLabel.setText(rb.getString("Name"));
        java.awt.GridBagConstraints gridBagConstraints;
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        formPanel.add(nameLabel, gridBagConstraints);

        nameField.setPreferredSize(new java.awt.Dimension(150, 28));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        formPanel.add(nameField, gridBagConstraints);

        emailLabel.setText(rb.getString("Email"));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        formPanel.add(emailLabel, gridBagConstraints);

        emailField.setPreferredSize(new java.awt.Dimension(150, 28));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        formPanel.add(emailField, gridBagConstraints);

        contentPanel.add(formPanel, java.awt.BorderLayout.CENTER);

        licensePanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 10, 10, 10));
        licensePanel.setLayout(new java.awt.BorderLayout());

        licenseText.setColumns(20);
        licenseText.setRows(5);
        licenseText.setText(rb.getString("Get_the_evaluation_license"));
        licensePanel.add(licenseText, java.awt.BorderLayout.CENTER);

        licenseTitle.setFont(new java.awt.Font("Lucida Grande", 1, 13));
        licenseTitle.setText(rb.getString("Evaluation_license"));
        licensePanel.add(licenseTitle, java.awt.BorderLayout.PAGE_START);

        // The license title and text go above the form in the NORTH slot, leaving the form in the
        // CENTER of contentPanel.
        contentPanel.add(licensePanel, java.awt.BorderLayout.NORTH);

        getContentPane().add(contentPanel, java.awt.BorderLayout.CENTER);

        pack();
    }//GEN-END:initComponents

	/**
	 * Returns true only when both the InternetAddress constructor and validate() finish without an
	 * AddressException; an AddressException from either one is caught and turns into false.
	 */
	private static boolean isValidEmail(String email){
		try {
			InternetAddress address = new InternetAddress(email);
			address.validate();		
			return true;
		} catch (AddressException e) {			
		}
		return false;
	}
	
	// Variables declaration - do not modify//GEN-BEGIN:variables
	private javax.swing.JLabel arrowLabel;

	private javax.swing.JButton cancelButton;

	private javax.swing.JPanel buttonPanel;

	/**
	 * Public so the entered address can be read after the dialog closes; the submit handler trims
	 * the text only for checking and leaves the field as typed.
	 */
	public javax.swing.JTextField emailField;

	private javax.swing.JLabel emailLabel;

	private javax.swing.JPanel contentPanel;

	private javax.swing.JLabel finishedLabel;

	private javax.swing.JPanel formPanel;

	private javax.swing.JPanel headerPanel;

	private DescriptionTextArea licenseText;

	private javax.swing.JPanel licensePanel;

	private javax.swing.JLabel licenseTitle;

	public javax.swing.JTextField nameField;

	private javax.swing.JLabel nameLabel;

	private javax.swing.JButton submitButton;

	private javax.swing.JLabel titleLabel;
	// End of variables declaration//GEN-END:variables

}
