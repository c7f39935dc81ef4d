/*
 * Shows a dialog listing the running JVM's version and install directory, the operating system
 * name and version, and the working directory. The constructor builds the widgets, fills the value
 * labels from system properties, and replaces the caption texts with localized ones, each ending
 * in a colon. It then packs and centers the dialog again to fit the real texts. The OK button only
 * hides the dialog.
 */
package mellezo;

public class AboutJavaDialog extends javax.swing.JDialog
{
  /**
   * Creates new form AboutJavaDialog
   */
  public AboutJavaDialog(java.awt.Frame parent, boolean modal)
  {
    super(parent, modal);
    initComponents();
    // These are standard JVM property keys, so every value label shows data from the running
    // process; user.dir is the directory the program was started from.
    var p = System.getProperties();
    labelJavaVer.setText(p.getProperty("java.version"));
    labelJavaDir.setText(p.getProperty("java.home"));
    labelOSName.setText(p.getProperty("os.name"));
    labelOSVer.setText(p.getProperty("os.version"));
    labelWorkDir.setText(p.getProperty("user.dir"));
    // Has to run after initComponents, which creates the caption labels that this call rewrites.
    localizeComponents();
    // initComponents packed the dialog around its placeholder texts, and the dialog cannot be
    // resized, so this second pack is what fits long paths and translated captions.
    pack();
    // Centering is done only after the final pack, so it uses the final size.
    setLocationRelativeTo(parent);
  }

  // Localizes all components
  void localizeComponents()
  {
    setTitle(Main.localization.getText("About Java", "AboutJava.Title"));
    // The colon is added here, so translations hold only the caption; "Java Version" plus ':'
    // gives "Java Version:".
    labelJavaVerDesc.setText(Main.localization.getText("Java Version", "AboutJava.JavaVersion") + ':');
    labelJavaDirDesc.setText(Main.localization.getText("Java Directory", "AboutJava.JavaDirectory") + ':');
    labelOSNameDesc.setText(Main.localization.getText("Operating System", "AboutJava.OSName") + ':');
    labelOSVerDesc.setText(Main.localization.getText("OS Version", "AboutJava.OSVersion") + ':');
    labelWorkDirDesc.setText(Main.localization.getText("Working Directory", "AboutJava.WorkDir") + ':');
    // The OK key is shared with the other dialog that uses General.OKButton.
    okButton.setText(Main.localization.getText("OK", "General.OKButton"));
  }
  
  /**
   * This method is called from within the constructor to initialize the form.
   */
  @SuppressWarnings("unchecked")
  // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
  private void initComponents() {

    okButton = new javax.swing.JButton();
    labelJavaVerDesc = new javax.swing.JLabel();
    labelJavaDirDesc = new javax.swing.JLabel();
    labelOSNameDesc = new javax.swing.JLabel();
    labelOSVerDesc = new javax.swing.JLabel();
    labelWorkDirDesc = new javax.swing.JLabel();
    labelJavaVer = new javax.swing.JLabel();
    labelJavaDir = new javax.swing.JLabel();
    labelOSName = new javax.swing.JLabel();
    labelOSVer = new javax.swing.JLabel();
    labelWorkDir = new javax.swing.JLabel();

    // Closing from the title bar disposes the dialog, while the OK button only hides it.
    setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
    // Only an initial value; localizeComponents sets the localized title.
    setTitle("About Java");
    // Width 0 means no minimum width, and 170 pixels is the lowest allowed height.
    setMinimumSize(new java.awt.Dimension(0, 170));
    // Because the user cannot resize the dialog, pack decides its size.
    setResizable(false);

    okButton.setText("OK");
    okButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        okButtonActionPerformed(evt);
      }
    });

    // Every caption and value label uses Tahoma at 14 point, where style 1 is Font.BOLD.
    labelJavaVerDesc.setFont(new java.awt.Font("Tahoma", 1, 14)); // NOI18N
    labelJavaVerDesc.setText("Java Version:");

    labelJavaDirDesc.setFont(new java.awt.Font("Tahoma", 1, 14)); // NOI18N
    labelJavaDirDesc.setText("Java Directory:");

    labelOSNameDesc.setFont(new java.awt.Font("Tahoma", 1, 14)); // NOI18N
    labelOSNameDesc.setText("Operating System:");

    labelOSVerDesc.setFont(new java.awt.Font("Tahoma", 1, 14)); // NOI18N
    labelOSVerDesc.setText("OS Version:");

    labelWorkDirDesc.setFont(new java.awt.Font("Tahoma", 1, 14)); // NOI18N
    labelWorkDirDesc.setText("Working Directory:");

    labelJavaVer.setFont(new java.awt.Font("Tahoma", 1, 14)); // NOI18N
    // The value labels start with placeholder texts that the constructor replaces with property
    // values.
    labelJavaVer.setText("Java Version");

    labelJavaDir.setFont(new java.awt.Font("Tahoma", 1, 14)); // NOI18N
    labelJavaDir.setText("Java Dir");

    labelOSName.setFont(new java.awt.Font("Tahoma", 1, 14)); // NOI18N
    labelOSName.setText("OS Name");

    labelOSVer.setFont(new java.awt.Font("Tahoma", 1, 14)); // NOI18N
    labelOSVer.setText("OS Version");

    labelWorkDir.setFont(new java.awt.Font("Tahoma", 1, 14)); // NOI18N
    labelWorkDir.setText("Work Dir");

    javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
    getContentPane().setLayout(layout);
    // Two columns: captions at their natural width, a 16 pixel gap, then values that start at 285
    // pixels wide and may grow; the OK button spans both columns, starting at 431 pixels.
    layout.setHorizontalGroup(
      layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(layout.createSequentialGroup()
        .addContainerGap()
        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
          .addComponent(okButton, javax.swing.GroupLayout.DEFAULT_SIZE, 431, Short.MAX_VALUE)
          .addGroup(layout.createSequentialGroup()
            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
              .addComponent(labelWorkDirDesc)
              .addComponent(labelJavaDirDesc)
              .addComponent(labelOSVerDesc)
              .addComponent(labelOSNameDesc)
              .addComponent(labelJavaVerDesc))
            .addGap(16, 16, 16)
            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
              .addComponent(labelJavaVer, javax.swing.GroupLayout.DEFAULT_SIZE, 285, Short.MAX_VALUE)
              .addComponent(labelJavaDir, javax.swing.GroupLayout.DEFAULT_SIZE, 285, Short.MAX_VALUE)
              .addComponent(labelOSName, javax.swing.GroupLayout.DEFAULT_SIZE, 285, Short.MAX_VALUE)
              .addComponent(labelOSVer, javax.swing.GroupLayout.DEFAULT_SIZE, 285, Short.MAX_VALUE)
              .addComponent(labelWorkDir, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, 285, Short.MAX_VALUE))))
        .addContainerGap())
    );
    // The caption and value columns are laid out as two stacks of five rows side by side, and row
    // heights match only while the labels share one font; labelOSVer is fixed at 17 pixels high,
    // and the OK button sits 15 pixels below.
    layout.setVerticalGroup(
      layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(layout.createSequentialGroup()
        .addContainerGap()
        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
          .addGroup(layout.createSequentialGroup()
            .addComponent(labelJavaVerDesc)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(labelJavaDirDesc)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(labelOSNameDesc)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(labelOSVerDesc)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(labelWorkDirDesc))
          .addGroup(layout.createSequentialGroup()
            .addComponent(labelJavaVer)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(labelJavaDir)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(labelOSName)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(labelOSVer, javax.swing.GroupLayout.PREFERRED_SIZE, 17, javax.swing.GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(labelWorkDir)))
        .addGap(15, 15, 15)
        .addComponent(okButton, javax.swing.GroupLayout.PREFERRED_SIZE, 23, javax.swing.GroupLayout.PREFERRED_SIZE)
        .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
    );

    // This pack uses the placeholder texts; the constructor packs again after the real texts are
    // set.
    pack();
  }// </editor-fold>//GEN-END:initComponents

  private void okButtonActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_okButtonActionPerformed
  {//GEN-HEADEREND:event_okButtonActionPerformed
    // Only hides the dialog, so a caller still holding the instance can show it again.
    setVisible(false);
  }//GEN-LAST:event_okButtonActionPerformed


  // Variables declaration//GEN-BEGIN:variables
  private javax.swing.JLabel labelJavaDir;
  /**
   * Labels ending in Desc hold the localized captions, and the others hold the property values
   * from the constructor.
   */
  private javax.swing.JLabel labelJavaDirDesc;
  private javax.swing.JLabel labelJavaVer;
  private javax.swing.JLabel labelJavaVerDesc;
  private javax.swing.JLabel labelOSName;
  private javax.swing.JLabel labelOSNameDesc;
  private javax.swing.JLabel labelOSVer;
  private javax.swing.JLabel labelOSVerDesc;
  private javax.swing.JLabel labelWorkDir;
  private javax.swing.JLabel labelWorkDirDesc;
  private javax.swing.JButton okButton;
  // End of variables declaration//GEN-END:variables
}
