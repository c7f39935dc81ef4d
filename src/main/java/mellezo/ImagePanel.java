package mellezo;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

/**
 * Panel painting an image, scaled to fit the panel with its aspect ratio kept.
 */
public class ImagePanel extends JPanel
{
  private BufferedImage image;
  private Image scaledImage;

  /**
   * @throws IOException when the file can't be read as an image
   */
  public void loadImage(String fileName) throws IOException
  {
    BufferedImage newImage = ImageIO.read(new File(fileName));
    if (newImage == null)
      throw new IOException("Not an image: " + fileName);
    image = newImage;
    scaledImage = null;
  }

  /**
   * Scales the image to the largest size that fits the panel.
   */
  public void scaleImage()
  {
    if (image == null || getWidth() <= 0 || getHeight() <= 0)
      return;
    double scale = Math.min((double) getWidth() / image.getWidth(), (double) getHeight() / image.getHeight());
    int width = Math.max(1, (int) (image.getWidth() * scale));
    int height = Math.max(1, (int) (image.getHeight() * scale));
    scaledImage = image.getScaledInstance(width, height, Image.SCALE_SMOOTH);
  }

  @Override
  protected void paintComponent(Graphics g)
  {
    super.paintComponent(g);
    if (scaledImage != null)
    {
      // centred in the panel
      g.drawImage(scaledImage, (getWidth() - scaledImage.getWidth(null)) / 2,
          (getHeight() - scaledImage.getHeight(null)) / 2, this);
    }
  }
}
