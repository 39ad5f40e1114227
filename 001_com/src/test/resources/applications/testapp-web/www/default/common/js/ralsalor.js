WL.Client = { messages: WL.ClientMessages };
