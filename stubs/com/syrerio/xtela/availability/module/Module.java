// Stand-in for the availability framework's module interface: what a playback module offers.
package com.syrerio.xtela.availability.module;

public interface Module {

    void setConfiguration(ModuleConfiguration moduleConfiguration);

    Object process(String operation, Object data);

    String processResponseContent(String inContent);

    String processRequestUri(String inUri);

    String processRequestContent(String inContent);

    String processHost(String inHost);
}
