package translator;

// PLACEHOLDER
public class GlossaryResource extends DefaultResource {
    public String getName() { return null; }
    public java.util.Set getTargetSet() { return null; }
}
