package translator;

// PLACEHOLDER
public interface Translatable {

}
