package xjava.display;

import java.awt.BorderLayout;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

/**
* Window that shows a stack of images, one at a time, with a slider to page through them.
*/
public class xDisplay {

/**
* Opens a window with the non-null images, each gray scaled from its minimum to its maximum.
* The window stays open until it is closed.
*
* @param nx image width
* @param ny image height
* @param width largest window width, scroll bars beyond
* @param height largest window height
* @param shrink the images are shown at 1/shrink of their size
* @param images images, row by row; null ones are left out
* @param title window title
* @param exitOnClose whether closing the window ends the program (false: only the window closes)
* @param interpolation for the shrinking, as AffineTransformOp's types: 1 nearest neighbour,
* 2 bilinear, 3 bicubic
*/
public static void DispVol(int nx, int ny, int width, int height, int shrink, float[][] images,
	String title, boolean exitOnClose, int interpolation)
{
	AffineTransformOp op = new AffineTransformOp(
		AffineTransform.getScaleInstance(1.0 / shrink, 1.0 / shrink), interpolation);
	ArrayList<ImageIcon> icons = new ArrayList<ImageIcon>();
	for (float[] img : images) {
		if (img == null) continue;
		float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
		for (float v : img) {
			min = Math.min(min, v);
			max = Math.max(max, v);
		}
		BufferedImage bi = new BufferedImage(nx, ny, BufferedImage.TYPE_BYTE_GRAY);
		for (int i = 0; i < nx * ny; i++)
			bi.getRaster().setSample(i % nx, i / nx, 0, (int) ((img[i] - min) / (max - min) * 255));
		BufferedImage shown = new BufferedImage(nx / shrink, ny / shrink, BufferedImage.TYPE_BYTE_GRAY);
		icons.add(new ImageIcon(op.filter(bi, shown)));
	}
	SwingUtilities.invokeLater(() -> {
		JFrame frame = new JFrame(title);
		frame.setDefaultCloseOperation(exitOnClose ? JFrame.EXIT_ON_CLOSE : JFrame.DISPOSE_ON_CLOSE);
		JLabel label = new JLabel(icons.get(0));
		frame.add(new JScrollPane(label));
		if (icons.size() > 1) {
			JSlider slider = new JSlider(0, icons.size() - 1, 0);
			slider.addChangeListener(e -> label.setIcon(icons.get(slider.getValue())));
			frame.add(slider, BorderLayout.SOUTH);
		}
		frame.pack();
		frame.setSize(Math.min(frame.getWidth(), width), Math.min(frame.getHeight(), height));
		frame.setVisible(true);
	});
}

}
