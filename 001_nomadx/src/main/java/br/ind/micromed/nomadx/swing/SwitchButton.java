/*
 * Draws a rounded track, green when on and grey when off, with a white round knob at the right or
 * left end. A mouse release toggles the state, repaints and calls every registered listener in the
 * order it was added, with the new state.
 */
package br.ind.micromed.nomadx.swing;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

/**
 * Chave liga/desliga. Começa desligada; cada clique inverte o estado e avisa os EventSwitchSelected.
 */
public class SwitchButton extends JComponent {

	private static final long serialVersionUID = 1L;

	private boolean selected = false;
	private final List<EventSwitchSelected> events = new ArrayList<EventSwitchSelected>();

	public SwitchButton() {
		setPreferredSize(new Dimension(50, 25));
		setCursor(new Cursor(Cursor.HAND_CURSOR));
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				// Toggles only when enabled and when the release falls inside the bounds, so a
				// press dragged off the control and released outside changes nothing.
				if (isEnabled() && contains(e.getPoint())) {
					selected = !selected;
					repaint();
					for (EventSwitchSelected event : events) {
						event.onSelected(selected);
					}
				}
			}
		});
	}

	public void addEventSelected(EventSwitchSelected event) {
		events.add(event);
	}

	@Override
	protected void paintComponent(Graphics g) {
		// Paints on a copy of the Graphics, disposed at the end, so the antialiasing hint and
		// colours stay out of the caller's painting.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int width = getWidth();
		int height = getHeight();
		g2.setColor(selected ? new Color(0, 174, 101) : new Color(190, 190, 190));
		g2.fillRoundRect(0, 0, width, height, height, height);
		g2.setColor(Color.WHITE);
		// The knob is inset 2 px on each side: at the default 50x25 size it is 21 px wide, at x=2
		// when off and x=50-21-2=27 when on.
		int knob = height - 4;
		g2.fillOval(selected ? width - knob - 2 : 2, 2, knob, knob);
		g2.dispose();
	}

}
