package com.rsa.ctkip.client;

import com.rsa.securidlib.config.TokenSource;

public interface ConfigStore extends TokenSource 
{
}
