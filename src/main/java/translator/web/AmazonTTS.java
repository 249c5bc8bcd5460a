package translator.web;

/**
 * The Amazon Polly speech service. This copy of the program has no Polly account, so no instance
 * is ever made and the options offer OpenAI's voices alone.
 */
public class AmazonTTS {
}
