/*
 * Answers a chat sentence by fetching the contact's AliceBot from the AimlLoad cache and returning
 * its response text, or null when the response is null or blank.
 */
package net.sf.meltalor.service.tool.impl.process.chat;

import bitoflife.chatterbean.AimlLoad;
import bitoflife.chatterbean.AliceBot;

import net.sf.meltalor.util.chinese.Sentence;

import org.apache.log4j.Logger;

public class AskAiml
{
    protected static Logger logger = Logger.getLogger(AskAiml.class);

    private AimlLoad        aimlLoad;

    public AskAiml()
    {
        aimlLoad = new AimlLoad();
        aimlLoad.configure("Bots/properties.xml");
    }

    public String ask(String contact, Sentence sentence)
    {

        try
        {
            AliceBot bot = aimlLoad.getAliceBotFromCache(contact);
            String aiml = bot.respond0(sentence.getContent());
            if (aiml != null && aiml.trim().length() != 0)
            {
                logger.info("AIML:" + aiml);
                return aiml;
            }
        }
        catch (Throwable ex)
        {
            return null;
        }
        return null;
    }
}
