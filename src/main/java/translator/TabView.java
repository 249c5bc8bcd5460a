/*
 * Hosts open resources as tabs in a drag-and-drop tabbed pane, gives each tab an icon chosen by
 * resource type, and maps each tab back to its resource through client properties. addTab is the
 * main entry: after inserting a tab it checks two static maps, built from preferences by
 * createJoinResourcesMap and createFloatingFramesMap, and asks MainView to join the tab with
 * others or float it once the named tabs are present. Tabs are found by component name first and
 * then by tooltip text, which always holds the full, untruncated name. A right-click menu docks,
 * joins, moves, floats and closes tabs. The alignment toolbar and menu are each built once and
 * torn down by closeAlignmentUI.
 */
package translator;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

import translator.ai.CTLinguist;
import translator.browser.WebResourceFX;
import translator.database.TermBase;
import translator.server.RemoteMemory;
import translator.tmx.Memory;
import translator.translatables.TextDocument;
import translator.ui.Colors;
import translator.ui.DnDTabbedPane;
import translator.ui.GridPanel;
import translator.ui.kodo.KodoTabbedPaneUI;
import translator.web.Proz;
import translator.web.TMTown;

public class TabView extends GridPanel {

	/**
	 * Owning main view, which supplies the project, icons, the target view, the menu bar and every
	 * dock, join and float operation this panel triggers.
	 */
	private MainView topui;
	private DnDTabbedPane jTab;
	/**
	 * Rebuilt from scratch by createPopUpMenu on every popup trigger, so its items always refer to
	 * the clicked tab's index at that moment.
	 */
	private JPopupMenu pop;
	/**
	 * Maps every member name of a joined-tab group to one shared String[10] of "name:orientation"
	 * entries, with unused slots null. The field is static, so a rebuild from preferences affects
	 * every TabView.
	 */
	private static Map joinedTabsMap;
	/**
	 * Maps a tab name to the int[4] parsed from AppPreferences.autoFloat; addTab passes that array
	 * to MainView.floatTab when a tab of that name opens.
	 */
	private static Map floatingFramesMap;
	/**
	 * Non-null while the alignment toolbar is shown; setAlignmentBar returns early when it is set,
	 * and closeAlignmentUI resets it to null so the bar can be built again.
	 */
	private JToolBar alignBar;
	/**
	 * Same guard role as alignBar, for the alignment menu inserted into the main menu bar.
	 */
	private JMenu alignMenu;

	/**
	 * The background is chosen before initComponents runs. The two static maps are rebuilt from
	 * the current preferences on every construction.
	 */
	TabView(MainView topui) {
		this.topui = topui;
		// A set alpha keeps the preferred RGB and replaces only the alpha. For example, a
		// background of 0x336699 with alpha 128 gives Color(0x33, 0x66, 0x99, 128), drawn on a
		// non-opaque, transparent grid panel.
		if (AppPreferences.alpha != -1) {
			setOpaque(false);
			setGrid(true);
			setTransparent(true);
			Color c = new Color(AppPreferences.background);
			Color color = new Color(c.getRed(), c.getGreen(), c.getBlue(), AppPreferences.alpha);
			setBackground(color);
		} else {
			setOpaque(true);
			setGrid(AppPreferences.backGrid);
			// A background of 0 leaves the look-and-feel default in place.
			if (AppPreferences.background != 0)
				setBackground(new Color(AppPreferences.background));
		}
		setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		initComponents();
		createJoinResourcesMap();
		createFloatingFramesMap();
	}

	/**
	 * Builds and configures the tabbed pane without adding it to this panel. addTab adds it when
	 * the first tab arrives, and the remove methods take it out again when the count drops to
	 * zero.
	 */
	private void initComponents() {
		setLayout(new BorderLayout());
		jTab = new DnDTabbedPane();
		if (AppPreferences.bottomTabs)
			jTab.setTabPlacement(JTabbedPane.BOTTOM);
		if (AppPreferences.wrapTabs)
			jTab.setTabLayoutPolicy(JTabbedPane.WRAP_TAB_LAYOUT);
		else
			jTab.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);

		// Every look-and-feel except Nimbus gets the custom tab UI, coloured from the main panel
		// background and the toolbar foreground preference.
		if (!AppPreferences.laf.equals("Nimbus")) {
			KodoTabbedPaneUI ui = new KodoTabbedPaneUI();
			if (AppPreferences.tforeground == Color.BLACK.getRGB()) {
				ui.setTabBackground(topui.getMainPanelBackgroundColor());
			} else {
				ui.setTabBackground(topui.getMainPanelBackgroundColor());
			}
			ui.setTabForeground(new Color(AppPreferences.toolBarsForeground));
			jTab.setUI(ui);
		}
		
		jTab.setBorder(new EmptyBorder(0, 0, 0, 0));
		// Double-clicking anywhere on the tab strip toggles between the scroll and wrap layouts.
		// The popup trigger is tested on both press and release because platforms differ on which
		// of the two mouse events reports it.
		jTab.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent me) {
				if (me.getClickCount() == 2) {
					int i = jTab.getTabLayoutPolicy();
					if (i == JTabbedPane.SCROLL_TAB_LAYOUT)
						jTab.setTabLayoutPolicy(JTabbedPane.WRAP_TAB_LAYOUT);
					else
						jTab.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
				}
			}

			@Override
			public void mousePressed(MouseEvent evt) {
				if (evt.isPopupTrigger()) {
					int x = evt.getX();
					int y = evt.getY();
					int k;
					// The menu opens only when the click lands on a tab. It is built for that
					// tab's index and shown 2 pixels to the right of the pointer.
					if ((k = jTab.indexAtLocation(x, y)) != -1) {
						createPopUpMenu(k);
						pop.show(evt.getComponent(), x + 2, y);
					}
				}
			}

			@Override
			public void mouseReleased(MouseEvent evt) {
				if (evt.isPopupTrigger()) {
					int x = evt.getX();
					int y = evt.getY();
					int k;
					if ((k = jTab.indexAtLocation(x, y)) != -1) {
						createPopUpMenu(k);
						pop.show(evt.getComponent(), x + 2, y);
					}
				}
			}
		});
	}
	
	public JTabbedPane getTabbedPane() {
		return jTab;
	}

	public int getTabCount() {
		return jTab.getTabCount();
	}

	/**
	 * Adds a tab for res under name, stores res so getCurrentResource and getResourceAtIndex can
	 * find it, selects the new tab and sets its icon. It then runs the auto-join or auto-float
	 * step from the static maps. It is synchronized against concurrent add and remove calls on
	 * this panel.
	 */
	public synchronized void addTab(Object res, String name, Component comp) {
		boolean align = false;
		Project pr = topui.getProjectView().getProject();

		if (pr != null)
			align = pr.align;

		// Only the plain name is checked, so every later tab with the same name, for example
		// "Notes", is also named "Notes*".
		if (indexOfTab(name) != -1) {
			name += "*";
		}

		// A JComponent carries its resource under the "resource" key. Any other case, including a
		// null component, stores it on the tabbed pane keyed by the tab name, which is the
		// fallback the lookup methods read through the tooltip.
		if (comp != null && comp instanceof JComponent) {
			JComponent jcomp = (JComponent)comp;
			jcomp.putClientProperty("resource", res);
		} else
			jTab.putClientProperty(name, res);

		// The visible title is cut to 40 characters plus "..." unless the open project is in align
		// mode. A 50-character name becomes its first 40 characters and "...", while the full name
		// goes in the tab tooltip that indexOfTab and getCurrentName use.
		String title = name;
		if (title.length() > 40 && !align)
			title = title.substring(0, 40) + "...";
		FlatSVGIcon ficon;
		boolean grid = false;
				
		// A MatchBoard is both the resource and the tab's component, so the component argument is
		// replaced by it.
		if (res instanceof MatchBoard) {
			comp = (MatchBoard)res;
			ficon = topui.getIcon("category_search.svg", AppPreferences.iconsSize, Colors.getIconsColor());
			jTab.addTab(title, ficon, comp, name);
		} else if (AppPreferences.windowsLayout == 6 && name.equals("Grid")) {
			ficon = topui.getIcon("grid_view.svg", AppPreferences.iconsSize, Colors.getIconsColor());
			jTab.insertTab(title, ficon, comp, name, 0);
			grid = true;
		} else {
			jTab.addTab(title, null, comp, name);
		}

		int tcount = jTab.getTabCount();

		// The pane joins the panel only when its first tab appears, which pairs with removing it
		// when the last tab is closed.
		if (tcount == 1)
			add(jTab, BorderLayout.CENTER);

		if (!grid)
			jTab.setSelectedIndex(tcount - 1);
		else
			jTab.setSelectedIndex(0);
		
		// Icons are applied to the last index by the first matching type in this chain. Types with
		// no branch, and MatchBoard, keep whatever icon they already have.
		if (res instanceof TrackingChanges) {
			jTab.setIconAt(tcount - 1, topui.getIcon("strikethrough.svg", AppPreferences.iconsSize, Colors.getIconsColor()));

		} else if (res instanceof TermBase) {
			jTab.setIconAt(tcount - 1, topui.getIcon("database.svg", AppPreferences.iconsSize, Colors.getIconsColor()));

		} else if (res instanceof TextDocument) {
			jTab.setIconAt(tcount - 1, topui.getIcon("docs.svg", AppPreferences.iconsSize, Colors.getIconsColor()));

		} else if (res instanceof Memory || res instanceof RemoteMemory) {
			
			ficon = topui.getIcon("coffee.svg", AppPreferences.iconsSize, Colors.getIconsColor());
			jTab.setIconAt(tcount - 1, ficon);

		} else if (res instanceof Resource) {
	
			if (res instanceof WebResourceFX) {
				WebResourceFX fxres = (WebResourceFX)res;
				if (fxres.isMTWebResurces() || fxres.isQAWebResurces()) {
					ficon = topui.getIcon("translate.svg", AppPreferences.iconsSize, Colors.getIconsColor());
					jTab.setIconAt(tcount - 1, ficon);
				} else {
					ficon = topui.getIcon("language.svg", AppPreferences.iconsSize, Colors.getIconsColor());
					jTab.setIconAt(tcount - 1, ficon);
				}
			} else if (res instanceof TextResource) {
				TextResource tres = (TextResource)res;
				// TextResource flags are tested in a fixed order, so a resource showing statistics
				// gets the chart icon even when it is also a note or has context.
				if (tres.isShowingStatistics()) {
					ficon = topui.getIcon("bar_chart.svg", AppPreferences.iconsSize, Colors.getIconsColor());
					jTab.setIconAt(tcount - 1, ficon);
				} else if (tres.isDocumentNote()) {
					jTab.setIconAt(tcount - 1, topui.getIcon("add_comment.svg", AppPreferences.iconsSize, Colors.getIconsColor()));
				} else if (tres.hasContext()) {
					ficon = topui.getIcon("summarize.svg", AppPreferences.iconsSize, Colors.getIconsColor());
					jTab.setIconAt(tcount - 1, ficon);
				} else {
					ficon = topui.getIcon("language.svg", AppPreferences.iconsSize, Colors.getIconsColor());
					jTab.setIconAt(tcount - 1, ficon);
				}
			} else if (res instanceof GlossaryResource) {
				ficon = topui.getIcon("edit.svg", AppPreferences.iconsSize, Colors.getIconsColor());
				jTab.setIconAt(tcount - 1, ficon);
			} else if (res instanceof Proz || res instanceof TMTown) {
				ficon = topui.getIcon("language.svg", AppPreferences.iconsSize, Colors.getIconsColor());
				jTab.setIconAt(tcount - 1, ficon);
			} else if (res instanceof MT) {
				ficon = topui.getIcon("translate.svg", AppPreferences.iconsSize, Colors.getIconsColor());
				jTab.setIconAt(tcount - 1, ficon);
			} else if (res instanceof CTLinguist) {
				ficon = topui.getIcon("coffee_maker.svg", AppPreferences.iconsSize, Colors.getIconsColor());
				jTab.setIconAt(tcount - 1, ficon);
			} else {
				ficon = topui.getIcon("language.svg", AppPreferences.iconsSize, Colors.getIconsColor());
				jTab.setIconAt(tcount - 1, ficon);
			}
		}
		
		// Auto-join runs only when the new name belongs to a configured group and every group
		// member already has a tab. Members are read up to the first null slot, each stripped of
		// its ":orientation" suffix before lookup.
		if (joinedTabsMap != null) {
			Object o = joinedTabsMap.get(name);
			if (o != null) {
				String[] arr = (String[])o;
				boolean allTabsPresent = true;

				for (int i = 0; i < arr.length; i++) {
					String entry = arr[i];
					if (entry == null)
						break;
					int colonIndex = entry.lastIndexOf(':');
					if (colonIndex != -1)
						entry = entry.substring(0, colonIndex);
					int j = indexOfTab(entry);
					if (j == -1) {
						allTabsPresent = false;
						break;
					}
				}
				// With "Source:1" and "Target:1" as the first two entries, the text after each
				// last colon becomes the orientation ("1"), and the stripped names are looked up
				// as tabs.
				if (allTabsPresent) {
					String s = arr[0];
					String s2 = arr[1];
					String o1 = "-1";
					String o2 = "-1";
					int leftColon = s.lastIndexOf(':');
					if (leftColon != -1) {
						o1 = s.substring(leftColon+1);
						s = s.substring(0, leftColon);
					}
					int rightColon = s2.lastIndexOf(':');
					if (rightColon != -1) {
						o2 = s2.substring(rightColon+1);
						s2 = s2.substring(0, rightColon);
					}
					int i = indexOfTab(s);
					if (i != -1) {
						int j = indexOfTab(s2);
						if (j != -1) {
							// Joined names are removed from the shared map so later addTab calls
							// for them do not join again.
							joinedTabsMap.remove(s);
							joinedTabsMap.remove(s2);
							int orient;
							// Only the first entry's orientation is used for the first pair. Text
							// that is not a number falls back to -1.
							try {
								orient = Integer.valueOf(o1);
							} catch (NumberFormatException e) {
								orient = -1;
							}
							topui.synchronizeViews(i, j, orient);

							// synchronize additional tabs, if any
							for (int k = 2; k < arr.length; k++) {
								String nextName = arr[k];
								if (nextName == null)
									continue;
								String orient3Text = "-1";
								int colon3 = nextName.lastIndexOf(':');
								if (colon3 != -1) {
									orient3Text = nextName.substring(colon3+1);
									nextName = nextName.substring(0, colon3);
								}
								j = indexOfTab(nextName);
								if (j != -1) {
									joinedTabsMap.remove(nextName);
									// Each further group member is joined with the currently
									// selected tab, which the previous synchronizeViews call is
									// expected to leave as the joined result.
									int index = jTab.getSelectedIndex();
									if (index != -1) {
										int orientation3;
										try {
											orientation3 = Integer.valueOf(orient3Text);
										} catch (NumberFormatException e) {
											orientation3 = -1;
										}
										topui.synchronizeViews(index, j, orientation3);
									}
								}
							}
						}
						// Once the first member is found, the method returns here whether or not
						// the pair was joined, so the floating step below is skipped.
						return;
					}
				}
			}
		}
		if (floatingFramesMap != null) {
			Object o = floatingFramesMap.get(name);
			if (o != null) {
				int[] arr = (int[])o;
				// The selected tab is normally the one just added: the last index, or 0 for the
				// layout-6 Grid tab.
				int i = jTab.getSelectedIndex();
				if (i != -1) {
					topui.floatTab(i, arr);
				}
			}
		}
	}

	/**
	 * Removes the first tab whose component name or tooltip equals name. The pane-level client
	 * property keyed by name is cleared, and the pane leaves the panel when no tabs remain. A name
	 * with no tab is ignored.
	 */
	public synchronized void removeTab(String name) {
		int index = indexOfTab(name);
		if (index == -1)
			return;
		jTab.putClientProperty(name, null);
		jTab.removeTabAt(index);
		index = jTab.getTabCount();
		if (index == 0) {
			remove(jTab);
			repaint();
		}
	}

	/**
	 * Same as removeTab(String), except the tab is found by id while the pane-level resource entry
	 * is cleared under the separate name.
	 */
	public synchronized void removeTab(String id, String name) {
		int index = indexOfTab(id);
		if (index == -1)
			return;
		jTab.putClientProperty(name, null);
		jTab.removeTabAt(index);
		index = jTab.getTabCount();
		if (index == 0) {
			remove(jTab);
			repaint();
		}
	}

	/**
	 * The Matchboard and Grid tabs are never closed through this path. When the tab has no
	 * component, its resource entry is cleared under the tooltip name it was stored by.
	 */
	public void removeCurrentTab() {
		int index = jTab.getSelectedIndex();
		if (index == -1)
			return;
		String name = getCurrentName();
		if (name != null) {
			if(name.equals("Matchboard") || name.equals("Grid"))
				return;
		}
		if (jTab.getSelectedComponent() == null) {
			String title = jTab.getToolTipTextAt(index);
			jTab.putClientProperty(title, null);
		}

		jTab.removeTabAt(index);
		index = jTab.getTabCount();
		if (index == 0) {
			remove(jTab);
			repaint();
		}
	}

	/**
	 * Parses entries separated by '|', each "name:n,n,n,n". For example, "Notes:10,20,300,200"
	 * maps Notes to {10,20,300,200}. The name ends at the first colon, and entries with no colon
	 * or no comma are skipped. A non-numeric part throws NumberFormatException, and more than four
	 * parts throw ArrayIndexOutOfBoundsException. An empty preference clears an existing map
	 * instead of replacing it.
	 */
	public static void createFloatingFramesMap() {
		String[] arr;
	
		if (AppPreferences.autoFloat.length() > 0) {
			floatingFramesMap = new HashMap(2);
			if (AppPreferences.autoFloat.indexOf('|') != -1)
				arr = AppPreferences.autoFloat.split("\\|");
			else {
				arr = new String[1];
				arr[0] = AppPreferences.autoFloat;
			}
			if (arr != null) {
				for (int i = 0; i < arr.length; i++) {
					String s = arr[i];
					int k = s.indexOf(':');
					if (k != -1) {
						String name = s.substring(0, k);
						String s2 = s.substring(k+1);
						if (s2.indexOf(',') != -1) {
							int[] dim = new int[4];
							int t = 0;
							String[] arr2 = s2.split(",");

							for (int j = 0; j < arr2.length; j++) {
								String p = arr2[j];
								dim[t] = Integer.parseInt(p);
								t++;
							}
							floatingFramesMap.put(name, dim);
						}
					}
				}
			}
		} else if (floatingFramesMap != null) {
			floatingFramesMap.clear();
		}
	}
	
	/**
	 * Parses '|'-separated groups such as "A - B - C:1". The suffix after the last colon,
	 * defaulting to ":-1", is appended to every member. That example yields names
	 * {"A:1","B:1","C:1",null,...}, stored under keys A, B and C, all pointing to the same array.
	 * At most ten names are kept per group, and a group with no " - " adds nothing.
	 */
	public static void createJoinResourcesMap() {
		String[] arr;
	
		if (AppPreferences.joinedTabsNames.length() > 0) {
			joinedTabsMap = new HashMap(4);
			if (AppPreferences.joinedTabsNames.indexOf('|') != -1)
				arr = AppPreferences.joinedTabsNames.split("\\|");
			else {
				arr = new String[1];
				arr[0] = AppPreferences.joinedTabsNames;
			}
			if (arr != null) {
				for (int i = 0; i < arr.length; i++) {
					String s = arr[i];
					String o = ":-1";
					int j = s.lastIndexOf(':');
					if (j != -1) {
						o = s.substring(j);
						s = s.substring(0, j);
					}
					int k = s.indexOf(" - ");
					int t = 0;
					String[] names = new String[10];
					
					// Each pass takes the text before the next " - ". When no separator is left,
					// the remainder becomes the final member, so "B - C" gives B and then C.
					while (k != -1 && t < 10) {
						String firstName = s.substring(0, k);
						names[t] = firstName+o;
						joinedTabsMap.put(firstName, names);
						s = s.substring(k+3);
						k = s.indexOf(" - ");
						t++;
						if (k == -1 && s.length() > 0 && t < 10) {
							names[t] = s+o;
							joinedTabsMap.put(s, names);
						}
					}
				}
			}
		} else if (joinedTabsMap != null) {
			joinedTabsMap.clear();
		}
	}

	/**
	 * Only a joined tab is split. It is removed first, then each member is added back as its own
	 * tab through addTab, which also reapplies icons and the join and float maps.
	 */
	public void unsynchronizeTabs() {
		Resource resource = getCurrentResource();
		if (resource != null && resource instanceof SynchronizedResource) {
			removeCurrentTab();
			SynchronizedResource synchRes = (SynchronizedResource)resource;
			unsynchronize(synchRes);
			validate();
		}
	}

	/**
	 * Recursively splits a joined resource into its members. The left member's name is the text
	 * before the first " - " of the joined name, and the right member's is the text after the last
	 * one. For "A - B - C" built as ("A - B") + C, the nested left part recurses and C is re-added
	 * as the right tab.
	 */
	private void unsynchronize(SynchronizedResource synchRes) {
		String leftName;
		String rightName;
		Object leftRes;
		Object rightRes;
		Component leftComp = synchRes.getLeftComponent();
		Component rightComp = synchRes.getRightComponent();

		leftRes = synchRes.getLeftResource();
		rightRes = synchRes.getRightResource();
		
		if (leftRes != null && leftRes instanceof SynchronizedResource) {
			SynchronizedResource synch = (SynchronizedResource)leftRes;
			unsynchronize(synch);
		} else {
			leftName = null;
			String fullName = synchRes.getName();
			int i = fullName.indexOf(" - ");
			leftName = fullName.substring(0, i);
			addTab(leftRes, leftName, leftComp);
		}
		if (rightRes != null && rightRes instanceof SynchronizedResource) {
			SynchronizedResource synch = (SynchronizedResource)rightRes;
			unsynchronize(synch);
		} else {
			rightName = null;
			String fullName = synchRes.getName();
			int i = fullName.lastIndexOf(" - ");
			rightName = fullName.substring(i+3, fullName.length());
			addTab(rightRes, rightName, rightComp);
		}
	}

	/**
	 * Applies only when the selected tab is a joined one. A null argument is passed to the
	 * resource's own changeOrientation.
	 */
	private void changeSynchronizedTabsOrientation() {
		Resource resource = getCurrentResource();
		if (resource != null && resource instanceof SynchronizedResource) {
			SynchronizedResource sres = (SynchronizedResource)resource;
			sres.changeOrientation(null);
		}
	}

	/**
	 * Produces the format createJoinResourcesMap reads. Each joined tab gives "name:orientation"
	 * and entries are joined by '|'; two joined tabs might give "A - B:1|C - D:0". Dock names
	 * containing " - " are then appended as-is in dock order 1, 6, 2, 3, 4, 5, with no orientation
	 * added.
	 */
	public String getSynchronizedTabsNames() {
		StringBuilder sb = new StringBuilder();
		int count = jTab.getTabCount();
		
		for (int i = 0; i < count; i++) {
			Resource res = getResourceAtIndex(i);
			if (res != null && res instanceof SynchronizedResource) {
				SynchronizedResource sres = (SynchronizedResource)res;
				String s = sres.getName();
				int o = sres.getOrientation();
				if (s != null && s.length() > 0) {
					if (sb.length() > 0)
						sb.append('|');
					sb.append(s);
					sb.append(':');
					sb.append(Integer.toString(o));
				}
			}
		}

		String s;
		
		s = topui.getDockName1();
		if (s != null && s.indexOf(" - ") != -1) {
			if (sb.length() > 0)
				sb.append('|');
			sb.append(s);
		}

		s = topui.getDockName6();
		if (s != null && s.indexOf(" - ") != -1) {
			if (sb.length() > 0)
				sb.append('|');
			sb.append(s);
		}

		s = topui.getDockName2();
		if (s != null && s.indexOf(" - ") != -1) {
			if (sb.length() > 0)
				sb.append('|');
			sb.append(s);
		}

		s = topui.getDockName3();
		if (s != null && s.indexOf(" - ") != -1) {
			if (sb.length() > 0)
				sb.append('|');
			sb.append(s);
		}

		s = topui.getDockName4();
		if (s != null && s.indexOf(" - ") != -1) {
			if (sb.length() > 0)
				sb.append('|');
			sb.append(s);
		}

		s = topui.getDockName5();
		if (s != null && s.indexOf(" - ") != -1) {
			if (sb.length() > 0)
				sb.append('|');
			sb.append(s);
		}
		return sb.toString();
	}

	/**
	 * Re-docks tabs named in preferences. Name 1 goes to the segments view, name 2 to the grid
	 * view, name 3 to the tabs view, and the '|'-separated docked list to the main view, each
	 * entry as "name:position". For the first three, a missing colon means position -1, while
	 * docked-list entries without a colon are skipped. A non-numeric position throws
	 * NumberFormatException.
	 */
	public void autoDockAll() {
		String name, string, spos;
		int pos, j, k;
		int i;

		if (AppPreferences.autodockName1.length() > 0) {
			string = AppPreferences.autodockName1;
			j = string.lastIndexOf(':');
			if (j != -1) {
				name = string.substring(0, j);
				spos = string.substring(j+1);
				pos = Integer.valueOf(spos);
			} else {
				name = AppPreferences.autodockName1;
				pos = -1;
			}
			// Each index is looked up right before its dock call, so tabs removed by earlier docks
			// do not shift it. The tooltip check requires the full name, not just a component-name
			// match.
			i = indexOfTab(name);
			if (i != -1) {
				String tabName = jTab.getToolTipTextAt(i);
				if (tabName.equals(name))
					topui.dockToSegmentsView(i, pos, true);
			}
		}

		if (AppPreferences.autodockName2.length() > 0) {
			string = AppPreferences.autodockName2;
			j = string.lastIndexOf(':');
			if (j != -1) {
				name = string.substring(0, j);
				spos = string.substring(j+1);
				pos = Integer.valueOf(spos);
			} else {
				name = AppPreferences.autodockName2;
				pos = -1;
			}
			i = indexOfTab(name);
			if (i != -1) {
				String tabName = jTab.getToolTipTextAt(i);
				if (tabName.equals(name))
					topui.dockToGridView(i, pos, true);
			}
		}

		if (AppPreferences.autodockName3.length() > 0) {
			string = AppPreferences.autodockName3;
			j = string.lastIndexOf(':');
			if (j != -1) {
				name = string.substring(0, j);
				spos = string.substring(j+1);
				pos = Integer.valueOf(spos);
			} else {
				name = AppPreferences.autodockName3;
				pos = -1;
			}
			i = indexOfTab(name);
			if (i != -1) {
				String tabName = jTab.getToolTipTextAt(i);
				if (tabName.equals(name))
					topui.dockToTabsView(i, pos, true);
			}
		}

		if (AppPreferences.dockedTabsNames.length() > 0) {
			String[] arr = AppPreferences.dockedTabsNames.split("\\|");
			for (i = 0; i < arr.length; i++) {
				string = arr[i];
				if (string.length() > 0) {
					j = string.lastIndexOf(':');
					if (j != -1) {
						name = string.substring(0, j);
						spos = string.substring(j+1);
						pos = Integer.valueOf(spos);
						k = indexOfTab(name);
						if (k != -1) {
							String tabName = jTab.getToolTipTextAt(k);
							if (tabName.equals(name)) {
								topui.dockToMainView(k, pos, true);
							}
						}
					}
				}
			}
		}
	}

	public boolean tabExists(String name) {
		if (indexOfTab(name) != -1)
			return true;
		return false;
	}

	/**
	 * Component names are searched before tooltips across all tabs, and the first match wins. A
	 * null name or an empty pane gives -1.
	 */
	private int indexOfTab(String name) {
		int ind = -1;

		int c = jTab.getTabCount();
		if (c > 0 && name != null) {
			for (int i = 0; i < c; i++) {
				Component comp = jTab.getComponentAt(i);
				if (comp == null)
					continue;
				String id = comp.getName();
				if (id != null && id.equals(name)) {
					ind = i;
					break;
				}
			}
			if (ind == -1) {
				for (int i = 0; i < c; i++) {
					String string = jTab.getToolTipTextAt(i);
					if (string == null)
						continue;
					if (string.equals(name)) {
						ind = i;
						break;
					}
				}
			}
		}
		return ind;
	}

	public boolean selectTab(String name) {
		int i;

		if ((i = indexOfTab(name)) != -1) {
			jTab.setSelectedIndex(i);
			return true;
		}
		return false;
	}

	/**
	 * Renames the selected tab. For a tab without a JComponent, the pane-level resource entry is
	 * moved from the old tooltip key to the new name so lookups still find it. The title is cut at
	 * 40 characters whatever the align mode.
	 */
	public void setCurrentName(String name) {
		int index = jTab.getSelectedIndex();
		if (index == -1)
			return;
		String title = jTab.getToolTipTextAt(index);
		Component comp = jTab.getSelectedComponent();
		if (comp == null || !(comp instanceof JComponent)) {
			Object o = jTab.getClientProperty(title);
			jTab.putClientProperty(title, null);
			jTab.putClientProperty(name, o);
		}
		title = name;
		if (title.length() > 40)
			title = title.substring(0, 40) + "...";
		jTab.setTitleAt(index, title);
		jTab.setToolTipTextAt(index, name);
		jTab.repaint();
	}

	/**
	 * Returns an empty string, never null, when no tab is selected.
	 */
	public String getCurrentName() {
		int ind = jTab.getSelectedIndex();
		if (ind != -1) {
			return jTab.getToolTipTextAt(ind);
		}
		return "";
	}

	public Component getCurrentWindow() {
		return (JComponent)jTab.getSelectedComponent();
	}

	/**
	 * Reads the resource by the same two routes addTab stored it. Objects that are not a Resource,
	 * such as a plain stored value, yield null.
	 */
	public Resource getCurrentResource() {
		Resource res = null;
		int index = jTab.getSelectedIndex();
		if (index == -1)
			return res;
		Component comp = jTab.getSelectedComponent();
		if (comp != null && comp instanceof JComponent) {
			JComponent jcomp = (JComponent)comp;
			Object o = jcomp.getClientProperty("resource");
			if (o != null && o instanceof Resource)
				res = (Resource)o;
		} else {
			String title = jTab.getToolTipTextAt(index);
			Object o = jTab.getClientProperty(title);
			if (o != null && o instanceof Resource)
				res = (Resource)o;
		}
		return res;
	}
	
	/**
	 * The index must be in range, as JTabbedPane.getComponentAt throws for indexes outside 0 to
	 * count-1.
	 */
	public Resource getResourceAtIndex(int index) {
		Resource res = null;
		Component comp = jTab.getComponentAt(index);
		if (comp != null && comp instanceof JComponent) {
			JComponent jcomp = (JComponent)comp;
			Object o = jcomp.getClientProperty("resource");
			if (o != null && o instanceof Resource)
				res = (Resource)o;
		} else {
			String title = jTab.getToolTipTextAt(index);
			Object o = jTab.getClientProperty(title);
			if (o != null && o instanceof Resource)
				res = (Resource)o;
		}
		return res;
	}

	/**
	 * Leaves the selection alone whenever any dictionary tab is already selected, even a different
	 * one. Otherwise it selects the first tab holding the glossary directly or inside a joined
	 * tab.
	 */
	public void selectGlossaryTab(DictionaryResource glossary) {
		Resource r = getCurrentResource();
		if (r != null && r instanceof DictionaryResource)
			return;
		int count = jTab.getTabCount();
		for (int i = 0; i < count; i++) {
			if (isGlossaryAtIndex(glossary, i)) {
				jTab.setSelectedIndex(i);
				return;
			}
		}
	}

	/**
	 * Stays put when the selected tab holds any memory, including one inside a joined tab.
	 * Otherwise it selects the first tab that holds this memory.
	 */
	public void selectMemoryTab(Memory memory) {
		Memory m;
		
		m = getCurrentMemory();
		if (m != null)
			return;
		int count = jTab.getTabCount();
		for (int i = 0; i < count; i++) {
			if (isMemoryAtIndex(memory, i)) {
				jTab.setSelectedIndex(i);
				return;
			}
		}
	}

	/**
	 * Equality is tested with the resource's equals. Nothing changes when no tab matches.
	 */
	public void selectResourceTab(Resource resource) {
		Resource r = getCurrentResource();
		if (r != null && r.equals(resource))
			return;
		int count = jTab.getTabCount();
		for (int i = 0; i < count; i++) {
			r = getResourceAtIndex(i);
			if (r != null && r.equals(resource)) {
				jTab.setSelectedIndex(i);
				return;
			}
		}
	}

	/**
	 * Acts only for types 6 and 7, selecting the first TermBase tab unless a TermBase tab is
	 * already selected.
	 */
	public void selectResourceTab(int type) {
		if (type != 6 && type != 7)
			return;
		Resource r = getCurrentResource();
		if (r != null && r instanceof TermBase)
			return;
		int count = jTab.getTabCount();
		for (int i = 0; i < count; i++) {
			r = getResourceAtIndex(i);
			if (r != null && r instanceof TermBase) {
				jTab.setSelectedIndex(i);
				return;
			}
		}
	}

	/**
	 * Searches a joined resource's tree: both direct members are compared first, then the left
	 * subtree, then the right.
	 */
	private boolean hasSynchTabGlossary(SynchronizedResource sr, DictionaryResource g) {
		DictionaryResource gr = null;

		Object lo = sr.getLeftResource();
		Object ro = sr.getRightResource();
		if (lo != null && lo instanceof DictionaryResource) {
			gr = (DictionaryResource)lo;
			if (gr.equals(g))
				return true;
		}
		if (ro != null && ro instanceof DictionaryResource) {
			gr = (DictionaryResource)ro;
			if (gr.equals(g))
				return true;
		}
		if (lo instanceof SynchronizedResource) {
			SynchronizedResource srr = (SynchronizedResource)lo;
			if (hasSynchTabGlossary(srr, g))
				return true;
		}
		if (ro instanceof SynchronizedResource) {
			SynchronizedResource srr = (SynchronizedResource)ro;
			if (hasSynchTabGlossary(srr, g))
				return true;
		}
		return false;
	}

	/**
	 * Same search order as hasSynchTabGlossary, comparing Memory members with equals.
	 */
	private boolean hasSynchTabMemory(SynchronizedResource sr, Memory m) {
		Memory mem = null;

		Object lo = sr.getLeftResource();
		Object ro = sr.getRightResource();
		if (lo != null && lo instanceof Memory) {
			mem = (Memory)lo;
			if (mem.equals(m))
				return true;
		}
		if (ro != null && ro instanceof Memory) {
			mem = (Memory)ro;
			if (mem.equals(m))
				return true;
		}
		if (lo instanceof SynchronizedResource) {
			SynchronizedResource srr = (SynchronizedResource)lo;
			if (hasSynchTabMemory(srr, m))
				return true;
		}
		if (ro instanceof SynchronizedResource) {
			SynchronizedResource srr = (SynchronizedResource)ro;
			if (hasSynchTabMemory(srr, m))
				return true;
		}
		return false;
	}

	/**
	 * Returns the first Memory found, with direct members before nested ones and left before
	 * right, or null when the tree holds none.
	 */
	private Memory getSynchMemory(SynchronizedResource sr) {
		Memory mem = null;

		Object lo = sr.getLeftResource();
		Object ro = sr.getRightResource();
		if (lo != null && lo instanceof Memory) {
			mem = (Memory)lo;
			return mem;
		}
		if (ro != null && ro instanceof Memory) {
			mem = (Memory)ro;
			return mem;
		}
		if (lo instanceof SynchronizedResource) {
			SynchronizedResource srr = (SynchronizedResource)lo;
			mem = getSynchMemory(srr);
			if (mem != null)
				return mem;
		}
		if (ro instanceof SynchronizedResource) {
			SynchronizedResource srr = (SynchronizedResource)ro;
			mem = getSynchMemory(srr);
			if (mem != null)
				return mem;
		}
		return mem;
	}

	/**
	 * Memories inside joined tabs are found only for tabs whose component carries the resource.
	 * Pane-level entries are checked only for a direct Memory.
	 */
	public Memory getCurrentMemory() {
		Memory tm = null;
		int index = jTab.getSelectedIndex();
		if (index == -1)
			return tm;
		Component comp = jTab.getSelectedComponent();
		if (comp != null && comp instanceof JComponent) {
			JComponent jcomp = (JComponent)comp;
			Object o = jcomp.getClientProperty("resource");
			if (o != null) {
				if (o instanceof Memory)
					tm = (Memory)o;
				else if (o instanceof SynchronizedResource) {
					SynchronizedResource sr = (SynchronizedResource)o;
					tm = getSynchMemory(sr);
				}
			}
		} else {
			String title = jTab.getToolTipTextAt(index);
			Object o = jTab.getClientProperty(title);
			if (o != null && o instanceof Memory)
				tm = (Memory)o;
		}
		return tm;
	}

	/**
	 * Matches a memory stored directly on the tab or anywhere inside a joined tab at that index.
	 */
	public boolean isMemoryAtIndex(Memory m, int index) {
		Memory tm = null;

		Component comp = jTab.getComponentAt(index);
		if (comp != null && comp instanceof JComponent) {
			JComponent jcomp = (JComponent)comp;
			Object o = jcomp.getClientProperty("resource");
			if (o != null) {
				if (o instanceof Memory) {
					tm = (Memory)o;
					if (tm.equals(m))
						return true;
				} else if (o instanceof SynchronizedResource) {
					SynchronizedResource sr = (SynchronizedResource)o;
					if (hasSynchTabMemory(sr, m))
						return true;
				}
			}
		} else {
			String title = jTab.getToolTipTextAt(index);
			Object o = jTab.getClientProperty(title);
			if (o != null && o instanceof Memory) {
				tm = (Memory)o;
				if (tm.equals(m))
					return true;
			}
		}
		return false;
	}

	/**
	 * Glossary counterpart of isMemoryAtIndex, built on hasSynchTabGlossary.
	 */
	public boolean isGlossaryAtIndex(DictionaryResource g, int index) {
		DictionaryResource gr = null;

		Component comp = jTab.getComponentAt(index);
		if (comp != null && comp instanceof JComponent) {
			JComponent jcomp = (JComponent)comp;
			Object o = jcomp.getClientProperty("resource");
			if (o != null) {
				if (o instanceof DictionaryResource) {
					gr = (DictionaryResource)o;
					if (gr.equals(g))
						return true;
				} else if (o instanceof SynchronizedResource) {
					SynchronizedResource sr = (SynchronizedResource)o;
					if (hasSynchTabGlossary(sr, g))
						return true;
				}
			}
		} else {
			String title = jTab.getToolTipTextAt(index);
			Object o = jTab.getClientProperty(title);
			if (o != null && o instanceof DictionaryResource) {
				gr = (DictionaryResource)o;
				if (gr.equals(g))
					return true;
			}
		}
		return false;
	}

	/**
	 * Builds the context menu for tab k. Every listener captures k when the menu is built and
	 * reads tab k again when chosen. Each dock item is disabled when its target dock is already
	 * occupied.
	 */
	public void createPopUpMenu(final int k) {
		// Moving tab k to just before tab k+1 would leave it where it is, so that target is left
		// out of the move menu.
		final int kk = k+1;
		pop = new JPopupMenu();
		String title = jTab.getToolTipTextAt(k);
		JMenuItem item = new JMenuItem(
				ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DOCK TAB TO WINDOW VERTICALLY - RIGHT"));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				topui.dockToMainView(k, 2, false);
			}
		});
		if (topui.getDockName4() != null)
			item.setEnabled(false);
		pop.add(item);

		item = new JMenuItem(
				ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DOCK TAB TO WINDOW VERTICALLY - LEFT"));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				topui.dockToMainView(k, 4, false);
			}
		});
		if (topui.getDockName2() != null)
			item.setEnabled(false);
		pop.add(item);
		
		item = new JMenuItem(
				ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DOCK TAB TO WINDOW HORIZONTALLY"));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				topui.dockToMainView(k, 1, false);
			}
		});
		if (topui.getDockName5() != null)
			item.setEnabled(false);
		pop.add(item);

		pop.addSeparator();
		item = new JMenuItem(
				ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DOCK TAB TO SEGMENT EDITORS"));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				topui.dockToSegmentsView(k, -1, false);
			}
		});
		if (topui.splitDockOne != null)
			item.setEnabled(false);
		pop.add(item);

		item = new JMenuItem(
				ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DOCK TAB TO TABBED PANEL"));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				topui.dockToTabsView(k, -1, false);
			}
		});
		if (topui.splitDockThree != null)
			item.setEnabled(false);
		pop.add(item);

		item = new JMenuItem(
				ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DOCK TAB TO SEGMENTS GRID"));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				topui.dockToGridView(k, -1, false);
			}
		});
		if (topui.splitDockTwo != null)
			item.setEnabled(false);
		pop.add(item);

		// docking divider orientation item
		JCheckBoxMenuItem dividerDocksItem = new JCheckBoxMenuItem();
		dividerDocksItem.setText(
				ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("VERTICAL DOCKING DIVIDER"));
		// Toggles the preference rather than reading the event state, so the flag and the checkbox
		// stay paired only while each change reaches this listener.
		dividerDocksItem.setSelected(AppPreferences.dockingVerticalDivider);
		dividerDocksItem.addItemListener(new ItemListener() {

			public void itemStateChanged(ItemEvent e) {
				AppPreferences.dockingVerticalDivider = !AppPreferences.dockingVerticalDivider;
			}
		});
		pop.add(dividerDocksItem);
		pop.addSeparator();

		JMenu moveMenu = new JMenu(
				ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DOCK TAB TO..."));

		int i = jTab.getTabCount();
		int j = 0;
		while (j < i) {
			if (j == k || j == kk) {
				j++;
				continue;
			}
			title = jTab.getToolTipTextAt(j);
			// The "Project" tab is never offered as a move or join target.
			if (title.equals("Project")) {
				j++;
				continue;
			}
			item = new JMenuItem(title);
			// The stored index accounts for the removal of tab k before reinsertion. With k=2 and
			// j=5, tab 5 slides to 4 after removal, so inserting at 4 places tab k just before it.
			// For j less than k, no shift occurs.
			if (k > j)
				item.putClientProperty("index", j);
			else
				item.putClientProperty("index", j - 1);
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					JMenuItem mitem = (JMenuItem)e.getSource();
					int index = (int)mitem.getClientProperty("index");
					Component comp = jTab.getComponentAt(k);
					Icon icon = jTab.getIconAt(k);
					String title = jTab.getTitleAt(k);
					String name = jTab.getToolTipTextAt(k);
					jTab.removeTabAt(k);
					jTab.insertTab(title, icon, comp, name, index);
					jTab.setSelectedIndex(index);
				}
			});
			moveMenu.add(item);
			j++;
		}

		// synch tabs menu
		final JMenu synchMenu = new JMenu(
				ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("JOIN TABS..."));
		pop.add(synchMenu);

		// Join uses the same move, then calls synchronizeViews() to join tab k with the tab it now
		// sits beside. Unlike the move menu, tab k+1 is offered here.
		j = 0;
		while (j < i) {
			if (j == k) {
				j++;
				continue;
			}
			title = jTab.getToolTipTextAt(j);
			if (title.equals("Project")) {
				j++;
				continue;
			}

			item = new JMenuItem(title);
			if (k > j)
				item.putClientProperty("index", j);
			else
				item.putClientProperty("index", j - 1);

			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					JMenuItem mitem = (JMenuItem)e.getSource();
					int index = (int)mitem.getClientProperty("index");
					Component comp = jTab.getComponentAt(k);
					Icon icon = jTab.getIconAt(k);
					String title = jTab.getTitleAt(k);
					String name = jTab.getToolTipTextAt(k);
					jTab.removeTabAt(k);
					jTab.insertTab(title, icon, comp, name, index);
					jTab.setSelectedIndex(index);
					topui.synchronizeViews();
				}
			});
			synchMenu.add(item);
			j++;
		}
		
		item = new JMenuItem(
				ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DISJOIN TABS"));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				unsynchronizeTabs();
			}
		});
		pop.add(item);

		// joined tabs divider orientation item
		JCheckBoxMenuItem dividerTabsItem = new JCheckBoxMenuItem();
		dividerTabsItem.setText(
				ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("VERTICAL TABS DIVIDER"));
		// The check state is taken from the selected tab, which may differ from tab k. A
		// HORIZONTAL_SPLIT (panes side by side, vertical divider) shows as checked, and a tab that
		// is not joined uses the stored preference.
		boolean vertical;
		Resource resource = getCurrentResource();
		if (resource != null && resource instanceof SynchronizedResource) {
			SynchronizedResource sres = (SynchronizedResource)resource;
			int o = sres.getOrientation();
			if (o == JSplitPane.HORIZONTAL_SPLIT)
				vertical = true;
			else
				vertical = false;
		} else
			vertical = AppPreferences.tabsVerticalDivider;
		dividerTabsItem.setSelected(vertical);
		dividerTabsItem.addItemListener(new ItemListener() {

			// The preference follows the checkbox state, and then the selected joined tab is
			// re-oriented.
			public void itemStateChanged(ItemEvent e) {
				int i = e.getStateChange();
				if (i == ItemEvent.SELECTED) {
					AppPreferences.tabsVerticalDivider = true;
				} else {
					AppPreferences.tabsVerticalDivider = false;
				}
				changeSynchronizedTabsOrientation();
			}
		});
		pop.add(dividerTabsItem);
		
		pop.addSeparator();

		pop.add(moveMenu);
		
		pop.addSeparator();
		
		item = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("FLOAT"));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				topui.floatTab(k, null);
			}
		});
		pop.add(item);
		
		pop.addSeparator();
		
		item = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CLOSE ALL TABS"));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				closeAllTabs();
			}
		});
		pop.add(item);
		
		item = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CLOSE OTHER TABS"));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				closeOtherTabs(k);
			}
		});
		pop.add(item);
		
		item = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CLOSE TAB"));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Tab k is selected first because the resource view's close acts on the selected
				// tab.
				jTab.setSelectedIndex(k);
				topui.getResourceView().close();
			}
		});
		pop.add(item);
	}
	
	/**
	 * Walks from the last tab down so that tabs closed during the walk do not shift the indexes
	 * still to be visited. Each tab is selected before close() runs. Tab k, Matchboard, Grid and
	 * MT tabs stay open.
	 */
	void closeOtherTabs(int k) {
		int i;
		
		i = jTab.getTabCount()-1;
		while (i > -1) {
			if (i != k) {
				jTab.setSelectedIndex(i);
				String name = jTab.getToolTipTextAt(i);
				if (name != null) {
					if (name.equals("Matchboard") || name.equals("Grid")) {
						i--;
						continue;
					}
				}
				Resource r = getCurrentResource();
				if (r != null && r instanceof MT) {
					i--;
					continue;
				}
				topui.getResourceView().close();
			}
			i--;
		}
	}
	 
	/**
	 * Walks from the last tab down, selecting each and closing it through the resource view.
	 * Matchboard, Grid, TMTown and Proz tabs stay open. At the end, the last remaining tab is
	 * selected.
	 */
	void closeAllTabs() {
		int i;
		
		i = jTab.getTabCount()-1;
		while (i > -1) {
			jTab.setSelectedIndex(i);
			String name = jTab.getToolTipTextAt(i);
			if (name != null) {
				if (name.equals("Matchboard") || name.equals("Grid")) {
					i--;
					continue;
				}
			}
			Resource r = getCurrentResource();
			// A joined tab is split back into its members, which changes the tab count, so the
			// walk restarts from the new last index. The members are then visited as plain tabs.
			if (r instanceof SynchronizedResource) {
				unsynchronizeTabs();
				i = jTab.getTabCount()-1;
				continue;
			}
			if( !(r instanceof TMTown) &&
					!(r instanceof Proz))
				topui.getResourceView().close();
			i--;
		}
		i = jTab.getTabCount()-1;
		if (i != -1)
			jTab.setSelectedIndex(i);
	}

	
	/**
	 * Builds the alignment toolbar once and adds it to the target view, at the top or bottom
	 * according to targetToolbarPosition. Buttons labelled "1" act on source segments and "2" on
	 * target segments, each passing that number to the workflow view.
	 */
	public void setAlignmentBar(boolean autoAlign) {
		if (alignBar != null)
			return;

		alignBar = new JToolBar();
		alignBar.setFloatable(false);
		if (AppPreferences.alpha != -1)
			alignBar.setOpaque(false);
		else
			alignBar.setOpaque(true);
		// The bar is coloured from the main panel only when tbackground2 is non-zero.
		if (AppPreferences.tbackground2 != 0) {
			if (!AppPreferences.backGrid)
				alignBar.setBackground(topui.getMainPanelBackgroundColor());
			else
				alignBar.setBackground(topui.getMainPanelBackgroundColor());
		}

		JButton buttonNext = new JButton("1");
		buttonNext.setFont(buttonNext.getFont().deriveFont(Font.BOLD, AppPreferences.toolBarButtonsFontSize));
		buttonNext.setForeground(new Color(AppPreferences.toolBarsForeground));
		buttonNext.setOpaque(false);
		buttonNext.setBorder(BorderFactory.createEmptyBorder(	AppPreferences.borderSize, AppPreferences.borderSize,
																AppPreferences.borderSize, AppPreferences.borderSize));

		buttonNext.setIcon(
				topui.getIcon("arrow_forward.svg", AppPreferences.iconsSize, Colors.getIconsColor()));
		buttonNext.setToolTipText(
				ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NEXT SOURCE SEGMENT"));
		buttonNext.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				WorkflowView flow = topui.getWorkflowView();
				flow.next(1);
			}
		});

		JButton buttonAppend = new JButton("1");
		// Every labelled button derives its bold font from buttonNext's font at the toolbar font
		// size.
		buttonAppend.setFont(buttonNext.getFont().deriveFont(Font.BOLD, AppPreferences.toolBarButtonsFontSize));
		buttonAppend.setForeground(new Color(AppPreferences.toolBarsForeground));
		buttonAppend.setOpaque(false);
		buttonAppend.setBorder(BorderFactory.createEmptyBorder(	AppPreferences.borderSize, AppPreferences.borderSize,
																AppPreferences.borderSize, AppPreferences.borderSize));
		buttonAppend.setIcon(
				topui.getIcon("merge.svg", AppPreferences.iconsSize, Colors.getIconsColor()));
		buttonAppend.setToolTipText(
				ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("JOIN SOURCE SEGMENTS"));
		buttonAppend.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				WorkflowView flow = topui.getWorkflowView();
				flow.append(1);
			}
		});

		JButton buttonAdd = new JButton("1");
		buttonAdd.setFont(buttonNext.getFont().deriveFont(Font.BOLD, AppPreferences.toolBarButtonsFontSize));
		buttonAdd.setForeground(new Color(AppPreferences.toolBarsForeground));
		buttonAdd.setOpaque(false);
		buttonAdd.setBorder(BorderFactory.createEmptyBorder(	AppPreferences.borderSize, AppPreferences.borderSize,
																AppPreferences.borderSize, AppPreferences.borderSize));
		buttonAdd.setIcon(
				topui.getIcon("read_more.svg", AppPreferences.iconsSize, Colors.getIconsColor()));
		buttonAdd.setToolTipText(
				ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ADD TO MEMORY AND NEXT SOURCE SEGMENT"));
		buttonAdd.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				WorkflowView flow = topui.getWorkflowView();
				flow.add(1, false);
			}
		});

		JButton buttonDelete = new JButton();
		buttonDelete.setName("MenuTransActionDeleteSegment");
		buttonDelete.setOpaque(false);
		buttonDelete.setBorder(BorderFactory.createEmptyBorder(	AppPreferences.borderSize, AppPreferences.borderSize,
																AppPreferences.borderSize, AppPreferences.borderSize));
		buttonDelete.setIcon(
				topui.getIcon("delete_forever.svg", AppPreferences.iconsSize, Colors.getIconsColor()));
		buttonDelete.setToolTipText(
				ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DELETE SEGMENT"));
		buttonDelete.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				WorkflowView flow = topui.getWorkflowView();
				flow.delete();
			}
		});

		JButton buttonNext2 = new JButton("2");
		buttonNext2.setFont(buttonNext.getFont().deriveFont(Font.BOLD, AppPreferences.toolBarButtonsFontSize));
		buttonNext2.setForeground(new Color(AppPreferences.toolBarsForeground));
		buttonNext2.setOpaque(false);
		buttonNext2.setBorder(BorderFactory.createEmptyBorder(	AppPreferences.borderSize, AppPreferences.borderSize,
																AppPreferences.borderSize, AppPreferences.borderSize));
		buttonNext2.setIcon(
				topui.getIcon("arrow_forward.svg", AppPreferences.iconsSize, Colors.getIconsColor()));
		buttonNext2.setToolTipText(
				ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NEXT TARGET SEGMENT"));
		buttonNext2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				WorkflowView flow = topui.getWorkflowView();
				flow.next(2);
			}
		});

		JButton buttonAppend2 = new JButton("2");
		buttonAppend2.setFont(buttonNext.getFont().deriveFont(Font.BOLD, AppPreferences.toolBarButtonsFontSize));
		buttonAppend2.setForeground(new Color(AppPreferences.toolBarsForeground));
		buttonAppend2.setOpaque(false);
		buttonAppend2.setBorder(BorderFactory.createEmptyBorder(	AppPreferences.borderSize, AppPreferences.borderSize,
																	AppPreferences.borderSize, AppPreferences.borderSize));
		buttonAppend2.setIcon(
				topui.getIcon("merge.svg", AppPreferences.iconsSize, Colors.getIconsColor()));
		buttonAppend2.setToolTipText(
				ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("JOIN TARGET SEGMENTS"));
		buttonAppend2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				WorkflowView flow = topui.getWorkflowView();
				flow.append(2);
			}
		});

		JButton buttonAdd2 = new JButton("2");
		buttonAdd2.setFont(buttonNext.getFont().deriveFont(Font.BOLD, AppPreferences.toolBarButtonsFontSize));
		buttonAdd2.setForeground(new Color(AppPreferences.toolBarsForeground));
		buttonAdd2.setOpaque(false);
		buttonAdd2.setBorder(BorderFactory.createEmptyBorder(	AppPreferences.borderSize, AppPreferences.borderSize,
																AppPreferences.borderSize, AppPreferences.borderSize));
		buttonAdd2.setIcon(
				topui.getIcon("read_more.svg", AppPreferences.iconsSize, Colors.getIconsColor()));
		buttonAdd2.setToolTipText(
				ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ADD TO MEMORY AND NEXT TARGET SEGMENT"));
		buttonAdd2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				WorkflowView flow = topui.getWorkflowView();
				flow.add(2, false);
			}
		});

		// Auto-align shows only the join and delete actions. Manual alignment adds next and
		// add-to-memory for both sides.
		if (autoAlign) {
			alignBar.add(buttonAppend);
			alignBar.add(buttonDelete);
			alignBar.add(buttonAppend2);
		} else {
			alignBar.add(buttonNext);
			alignBar.add(buttonAppend);
			alignBar.add(buttonAdd);
			alignBar.add(buttonDelete);
			alignBar.add(buttonNext2);
			alignBar.add(buttonAppend2);
			alignBar.add(buttonAdd2);
		}

		if (!AppPreferences.targetToolbarPosition) {
			topui.getTargetView().add(alignBar, BorderLayout.NORTH);
		} else {
			topui.getTargetView().add(alignBar, BorderLayout.SOUTH);
		}
		topui.getTargetView().validate();
		topui.getTargetView().repaint();
	}

	/**
	 * Builds the alignment menu once, with the same actions as the toolbar plus a close item.
	 * Next, join and add are bound to F1, F2 and F3 for source and to F10, F11 and F12 for target,
	 * each with the preferred modifier.
	 */
	public void setAlignmentMenu(boolean autoAlign) {
		if (alignMenu != null)
			return;

		alignMenu = new JMenu(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ALIGNMENT"));
		
		JMenuItem buttonNext = new JMenuItem();
		buttonNext.setIcon(
				topui.getIcon("arrow_forward.svg", AppPreferences.iconsSize, Colors.getIconsColor()));
		buttonNext.setText(
				ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NEXT SOURCE SEGMENT"));
		buttonNext.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, AppPreferences.modifier));
		buttonNext.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				WorkflowView flow = topui.getWorkflowView();
				flow.next(1);
			}
		});

		JMenuItem buttonAppend = new JMenuItem();
		buttonAppend.setIcon(
				topui.getIcon("merge.svg", AppPreferences.iconsSize, Colors.getIconsColor()));
		buttonAppend.setText(
				ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("JOIN SOURCE SEGMENTS"));
		buttonAppend.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F2, AppPreferences.modifier));
		buttonAppend.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				WorkflowView flow = topui.getWorkflowView();
				flow.append(1);
			}
		});

		JMenuItem buttonAdd = new JMenuItem();
		buttonAdd.setIcon(
				topui.getIcon("read_more.svg", AppPreferences.iconsSize, Colors.getIconsColor()));
		buttonAdd.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F3, AppPreferences.modifier));
		buttonAdd.setText(
				ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ADD TO MEMORY AND NEXT SOURCE SEGMENT"));
		buttonAdd.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				WorkflowView flow = topui.getWorkflowView();
				flow.add(1, false);
			}
		});

		JMenuItem buttonNext2 = new JMenuItem();
		buttonNext2.setIcon(
				topui.getIcon("arrow_forward.svg", AppPreferences.iconsSize, Colors.getIconsColor()));
		buttonNext2.setText(
				ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NEXT TARGET SEGMENT"));
		buttonNext2.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F10, AppPreferences.modifier));
		buttonNext2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				WorkflowView flow = topui.getWorkflowView();
				flow.next(2);
			}
		});

		JMenuItem buttonAppend2 = new JMenuItem();
		buttonAppend2.setIcon(
				topui.getIcon("merge.svg", AppPreferences.iconsSize, Colors.getIconsColor()));
		buttonAppend2.setText(
				ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("JOIN TARGET SEGMENTS"));
		buttonAppend2.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F11, AppPreferences.modifier));
		buttonAppend2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				WorkflowView flow = topui.getWorkflowView();
				flow.append(2);
			}
		});

		JMenuItem buttonAdd2 = new JMenuItem();
		buttonAdd2.setIcon(
				topui.getIcon("read_more.svg", AppPreferences.iconsSize, Colors.getIconsColor()));
		buttonAdd2.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F12, AppPreferences.modifier));
		buttonAdd2.setText(
				ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ADD TO MEMORY AND NEXT TARGET SEGMENT"));
		buttonAdd2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				WorkflowView flow = topui.getWorkflowView();
				flow.add(2, false);
			}
		});

		JMenuItem buttonClose = new JMenuItem();
		buttonClose.setText(
				ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CLOSE ALIGNMENT INTERFACE"));
		buttonClose.setIcon(
				topui.getIcon("close.svg", AppPreferences.iconsSize, Colors.getIconsColor()));
		buttonClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				closeAlignmentUI();
			}
		});

		JMenuItem buttonDelete = new JMenuItem();
		buttonDelete.setIcon(
				topui.getIcon("delete_forever.svg", AppPreferences.iconsSize, Colors.getIconsColor()));
		// The delete shortcut comes from the user's key preferences and is left unset when none is
		// configured.
		KeyStroke ks = KeyPreferences.getKeyStroke("k107");
		if (ks != null)
			buttonDelete.setAccelerator(ks);
		buttonDelete.setText(
				ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DELETE SEGMENT"));
		buttonDelete.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				WorkflowView flow = topui.getWorkflowView();
				flow.delete();
			}
		});

		if (autoAlign) {
			alignMenu.add(buttonAppend);
			alignMenu.add(buttonDelete);
			alignMenu.add(buttonAppend2);
			alignMenu.addSeparator();
			alignMenu.add(buttonClose);
		} else {
			alignMenu.add(buttonNext);
			alignMenu.add(buttonAppend);
			alignMenu.add(buttonAdd);
			alignMenu.add(buttonDelete);
			alignMenu.add(buttonNext2);
			alignMenu.add(buttonAppend2);
			alignMenu.add(buttonAdd2);
			alignMenu.addSeparator();
			alignMenu.add(buttonClose);
		}
		// The menu is inserted at position 8 of the main menu bar, so the bar must already hold at
		// least eight menus.
		topui.getMainMenubar().add(alignMenu, 8);
		topui.getMainMenubar().validate();
	}

	public JToolBar getAlignmentBar() {
		return alignBar;
	}

	/**
	 * Removes whichever alignment controls exist and nulls their fields, so the next
	 * setAlignmentBar or setAlignmentMenu call builds fresh ones. It is a no-op when neither is
	 * shown.
	 */
	public void closeAlignmentUI() {
		if (alignBar != null) {
			topui.getTargetView().remove(alignBar);
			topui.getTargetView().validate();
			alignBar = null;
		}
		if (alignMenu != null) {
			topui.getMainMenubar().remove(alignMenu);
			topui.getMainMenubar().validate();
			alignMenu = null;
		}
	}
}
