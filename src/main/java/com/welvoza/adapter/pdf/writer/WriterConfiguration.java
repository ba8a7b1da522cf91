package com.welvoza.adapter.pdf.writer;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * The Spring configuration of the server parts: every bean under com.welvoza.
 */
@Configuration
@ComponentScan("com.welvoza")
public class WriterConfiguration {
}
