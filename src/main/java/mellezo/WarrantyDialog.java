/*
 * Shows a fixed, non-resizable warranty text with an OK button. initComponents builds the widgets
 * with English defaults and packs them, and localizeComponents then replaces the title, button
 * label, mnemonic and body with localized text. The constructor's order matters: the components
 * must exist and be packed before localizeComponents reads their text and before the dialog is
 * centred on its parent.
 */
package mellezo;

import javax.swing.GroupLayout;
import javax.swing.LayoutStyle;

/**
 * Simple warranty message box
 */
public class WarrantyDialog extends javax.swing.JDialog {

	/**
	 * Centring relies on the size that pack() computed in initComponents, so setLocationRelativeTo
	 * must stay after that call. Requesting focus for OK lets the keyboard dismiss the dialog at
	 * once.
	 */
	public WarrantyDialog(java.awt.Frame parent, boolean modal) {
		super(parent, modal);
		initComponents();
		localizeComponents();
		this.setLocationRelativeTo(parent);
		okButton.requestFocusInWindow();
	}

	void localizeComponents() {
		this.setTitle( Main.localization.getText("!Warranty", "Warranty.Title") );

		this.okButton.setText( Main.localization.getText("!OK", "General.OKButton") );
		// The mnemonic is the first character of the localized string, so an empty localized value
		// would make charAt(0) throw.
		this.okButton.setMnemonic( Main.localization.getText("!", "General.OKButton.Mnemonic").charAt(0) );

		// The English text set in initComponents is passed as the first argument, so this call
		// only works after initComponents has filled the text area.
		this.textWarranty.setText( Main.localization.getText(this.textWarranty.getText(), "Warranty.Text") );
	}

	private void initComponents() {//GEN-BEGIN:initComponents
        okButton = new javax.swing.JButton();
        jScrollPane1 = new javax.swing.JScrollPane();
        textWarranty = new javax.swing.JTextArea();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Warranty");
        // Because resizing is off, the preferred sizes in the layout below fix the window size
        // once pack() runs.
        setResizable(false);
        okButton.setText("OK");
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });

        textWarranty.setColumns(20);
        textWarranty.setEditable(false);
        textWarranty.setFont(new java.awt.Font("Arial", 0, 12));
        textWarranty.setLineWrap(true);
        textWarranty.setRows(5);
        textWarranty.setText("WARRANTY\n========\nThis software is provided AS IT IS without a warranty of any kind.\n\nAll express or implied conditions, representations and warranties, including any implied warranty of merchantability, fitness for a particular purpose or non-infringement, are hereby excluded. \n\nExamplon shall not be liable for any damages suffered as a result of using the software. In no event will Examplon be liable for any lost revenue, profit or data, or for direct, indirect, special, consequential, incidental or punitive damages, however caused and regard-less of the theory of liability, arising out of the use of this software.");
        textWarranty.setWrapStyleWord(true);
        textWarranty.setMargin(new java.awt.Insets(4, 4, 4, 4));
        jScrollPane1.setViewportView(textWarranty);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(10, 10, 10)
                        .addComponent(okButton, GroupLayout.DEFAULT_SIZE, 404, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 404, Short.MAX_VALUE)))
                .addContainerGap())
        );
        // Vertically, the scroll pane takes the space above the button, while the button keeps a
        // fixed 23-pixel height. Horizontally, both share the same width.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 349, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(okButton, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
                .addContainerGap() )
        );
        pack();
    }//GEN-END:initComponents

	private void okButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_okButtonActionPerformed
		// This hides the dialog instead of disposing it, unlike DISPOSE_ON_CLOSE for the window's
		// close control, so the same instance can be shown again.
		setVisible(false);
	}//GEN-LAST:event_okButtonActionPerformed



    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JButton okButton;
    private javax.swing.JTextArea textWarranty;
    // End of variables declaration//GEN-END:variables

}
