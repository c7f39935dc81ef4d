/*
 * Builds a small about dialog that shows the application title, version, article number and a
 * logo, with every caption taken from Main.localization. The constructor runs initComponents to
 * create and pack the widgets, then localizeComponents to replace their placeholder texts, then
 * centers the dialog on the parent. In splash mode, which showSplash uses, the constructor also
 * starts a thread on this dialog that sleeps splashTimeout milliseconds and then hides it. In
 * splash mode a key press, a mouse press or losing focus also hides it early. Outside splash mode
 * only the OK button hides it.
 */
package mellezo;

import java.awt.Frame;

/**
 * Displays info about MelleZo and Vectronix; also used as splash screen.
 */

public final class AboutDoggyDialog extends javax.swing.JDialog implements Runnable
{
  /**
   * 2_200 milliseconds is 2.2 seconds; the timer starts in the constructor, before showSplash
   * makes the dialog visible.
   */
  public static final int splashTimeout = 2_200;   // Timeout for splash in milliseconds

  /**
   * Created only in splash mode and null otherwise, so run() is meant to execute only on this
   * thread.
   */
  private Thread runner = null;
  /**
   * Set once in the constructor, before the thread starts; the key, mouse and deactivation
   * handlers check it so a normal about dialog ignores those events.
   */
  private boolean isSplash = false;

  /**
   * Creates new form AboutDoggyDialog
   */
  public AboutDoggyDialog(Frame parent, boolean modal, boolean splash)
  {
    super(parent, modal);
    this.isSplash = splash;
    // initComponents must come first because the labels and button are null until it creates them,
    // and localizeComponents then overwrites their design-time texts.
    initComponents();
    localizeComponents();
    // Comes after initComponents has packed the dialog, so its final size is known when it is
    // centered on the parent.
    setLocationRelativeTo(parent);
    if (isSplash)
    {
      // The dialog is its own Runnable, so the thread runs run() below and hides this same
      // instance.
      runner = new Thread(this);
      runner.start();
    }
  }

  // Localizes all components in this dialog
  void localizeComponents()
  {
    setTitle(Main.localization.getText("!About Doggy", "AboutDoggy.Title"));

    // The localized word and the version number are joined with a single space; with the word
    // "Version" the label reads "Version 2.07.03".
    labelVersion.setText(Main.localization.getText("!Version", "General.Version") + " " + "2.07.03");
    labelVersion.updateUI();

    okButton.setText(Main.localization.getText("!OK", "General.OKButton"));

    // A colon and a space separate the localized caption from Main.articleNo.
    labelArticle.setText(Main.localization.getText("!Vectronix Article No", "AboutDoggy.Article") + ": " + Main.articleNo);

    labelAppTitle.setText(Main.localization.getText("!GonioLight Data Doggy", "AboutDoggy.ApplicationName"));
  }

  /**
   * Shows the splash screen.
   */
  public static void showSplash()
  {
    // Non-modal, so setVisible returns at once and the caller carries on while the splash stays on
    // screen.
    var dlg = new AboutDoggyDialog(Main.mainFrame, false, true);
    // Hidden because the splash closes itself after the timeout or on user input.
    dlg.okButton.setVisible(false);
    dlg.setVisible(true);
  }

  @Override
  public void run()
  {
    try
    {
      // Any exception, including an interrupt, is swallowed, and the dialog is then hidden earlier
      // than the timeout.
      Thread.sleep(splashTimeout);
    } catch (Exception ex) {}
    runner.interrupt();
    // Only hides the dialog and does not dispose it.
    setVisible(false);
  }
  

  /**
   * This method is called from within the constructor to initialize the form.
   */
  @SuppressWarnings("unchecked")
  // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
  private void initComponents() {

    okButton = new javax.swing.JButton();
    labelAppTitle = new javax.swing.JLabel();
    labelVersion = new javax.swing.JLabel();
    jLabel1 = new javax.swing.JLabel();
    labelArticle = new javax.swing.JLabel();

    // Closing from the title bar disposes the dialog, whereas the OK button and the splash paths
    // only hide it.
    setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
    setResizable(false);
    addMouseListener(new java.awt.event.MouseAdapter() {
      public void mousePressed(java.awt.event.MouseEvent evt) {
        formMousePressed(evt);
      }
    });
    // Deactivation means another window has taken focus, which ends a splash screen at once.
    addWindowListener(new java.awt.event.WindowAdapter() {
      public void windowDeactivated(java.awt.event.WindowEvent evt) {
        formWindowDeactivated(evt);
      }
    });
    addKeyListener(new java.awt.event.KeyAdapter() {
      public void keyPressed(java.awt.event.KeyEvent evt) {
        formKeyPressed(evt);
      }
    });

    okButton.setText("OK");
    okButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        okButtonActionPerformed(evt);
      }
    });

    // Style 1 is Font.BOLD; the title is 16 point, and the other texts are 14 point.
    labelAppTitle.setFont(new java.awt.Font("Arial", 1, 16)); // NOI18N
    labelAppTitle.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
    labelAppTitle.setText("GL Data Management Program");

    labelVersion.setFont(new java.awt.Font("Arial", 1, 14)); // NOI18N
    labelVersion.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
    labelVersion.setText("Version 1.00.00");

    jLabel1.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
    // The logo is read from the classpath, so the image must be packaged alongside the classes.
    jLabel1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/mellezo/resources/RVB_Vectronix_296_83.png"))); // NOI18N

    labelArticle.setFont(new java.awt.Font("Arial", 1, 14)); // NOI18N
    labelArticle.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
    labelArticle.setText("Vectronix Article No: 011101001");

    javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
    getContentPane().setLayout(layout);
    // The logo, OK button and title share a common width, while the article label has a fixed
    // width of 261 and sits 25 pixels from the right edge.
    layout.setHorizontalGroup(
      layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(layout.createSequentialGroup()
        .addContainerGap()
        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
          .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
            .addComponent(jLabel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(okButton, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(labelAppTitle, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
          .addComponent(labelVersion, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        .addContainerGap())
      .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
        .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        .addComponent(labelArticle, javax.swing.GroupLayout.PREFERRED_SIZE, 261, javax.swing.GroupLayout.PREFERRED_SIZE)
        .addGap(25, 25, 25))
    );
    // The logo takes up any spare height, texts are spaced 16 pixels apart, and the OK button is
    // fixed at 23 pixels high.
    layout.setVerticalGroup(
      layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
        .addContainerGap()
        .addComponent(jLabel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        .addGap(16, 16, 16)
        .addComponent(labelAppTitle)
        .addGap(16, 16, 16)
        .addComponent(labelVersion)
        .addGap(16, 16, 16)
        .addComponent(labelArticle)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 16, Short.MAX_VALUE)
        .addComponent(okButton, javax.swing.GroupLayout.PREFERRED_SIZE, 23, javax.swing.GroupLayout.PREFERRED_SIZE)
        .addContainerGap())
    );

    pack();
  }// </editor-fold>//GEN-END:initComponents

  /**
   * Each of these three handlers hides the dialog only in splash mode.
   */
  private void formKeyPressed(java.awt.event.KeyEvent evt)//GEN-FIRST:event_formKeyPressed
  {//GEN-HEADEREND:event_formKeyPressed
    if (isSplash)
      setVisible(false);
  }//GEN-LAST:event_formKeyPressed

  private void formMousePressed(java.awt.event.MouseEvent evt)//GEN-FIRST:event_formMousePressed
  {//GEN-HEADEREND:event_formMousePressed
    if (isSplash)
      setVisible(false);
  }//GEN-LAST:event_formMousePressed

  private void formWindowDeactivated(java.awt.event.WindowEvent evt)//GEN-FIRST:event_formWindowDeactivated
  {//GEN-HEADEREND:event_formWindowDeactivated
    if (isSplash)
      setVisible(false);
  }//GEN-LAST:event_formWindowDeactivated

  private void okButtonActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_okButtonActionPerformed
  {//GEN-HEADEREND:event_okButtonActionPerformed
    setVisible(false);
  }//GEN-LAST:event_okButtonActionPerformed


  // Variables declaration//GEN-BEGIN:variables
  private javax.swing.JLabel jLabel1;
  private javax.swing.JLabel labelAppTitle;
  private javax.swing.JLabel labelArticle;
  private javax.swing.JLabel labelVersion;
  private javax.swing.JButton okButton;
  // End of variables declaration//GEN-END:variables
}
