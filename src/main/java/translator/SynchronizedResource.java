package translator;

import java.awt.Component;

import javax.swing.JSplitPane;

/**
 * Two tabs joined into one: their components side by side (or one above the other) in a split
 * pane. Either side may itself be a joined resource. The name is the two names joined by " - ".
 */
public class SynchronizedResource extends DefaultResource {

    private final Object leftResource;
    private final Object rightResource;
    private final Component leftComponent;
    private final Component rightComponent;
    private final String name;
    private final JSplitPane splitPane;

    public SynchronizedResource(Object leftRes, String leftName, Component leftComp,
            Object rightRes, String rightName, Component rightComp, int orientation) {
        leftResource = leftRes;
        rightResource = rightRes;
        leftComponent = leftComp;
        rightComponent = rightComp;
        name = leftName + " - " + rightName;
        splitPane = new JSplitPane(orientation, true, leftComp, rightComp);
        splitPane.setResizeWeight(0.5);
        splitPane.setBorder(null);
    }

    public JSplitPane getSplitPane() {
        return splitPane;
    }

    public Component getLeftComponent() {
        return leftComponent;
    }

    public Component getRightComponent() {
        return rightComponent;
    }

    public Object getLeftResource() {
        return leftResource;
    }

    public Object getRightResource() {
        return rightResource;
    }

    public String getName() {
        return name;
    }

    public int getOrientation() {
        return splitPane.getOrientation();
    }

    /**
     * Turns the divider: side by side becomes one above the other and back. The argument is not
     * used.
     */
    public void changeOrientation(Object arg) {
        if (splitPane.getOrientation() == JSplitPane.HORIZONTAL_SPLIT) {
            splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
        } else {
            splitPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
        }
        splitPane.setDividerLocation(0.5);
    }

    /**
     * Closing a joined tab closes both of its sides.
     */
    @Override
    public void closeResource() {
        if (leftResource instanceof Resource) {
            ((Resource) leftResource).closeResource();
        }
        if (rightResource instanceof Resource) {
            ((Resource) rightResource).closeResource();
        }
    }
}
