<p style="color: gray">You get this message because ${(reason!"you are subscribed")?html}.</p>
